/*
 * Subclasses NCmqSrvMgr without adding any members, giving the app its own concrete class.
 */
package com.rentavan.android.netcheck;

import de.garrotec.NCmqSrvMgr;

public class MQServiceGPS extends NCmqSrvMgr {

}
