/*
 * Subclasses NCmqAlarm without adding any members, giving the app its own concrete class.
 */
package com.rentavan.android.netcheck;

import de.garrotec.NCmqAlarm;

public class MQAlarmGPS extends NCmqAlarm {

}
