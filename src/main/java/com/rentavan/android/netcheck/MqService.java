/*
 * Declares MqService as a subclass of NCmqSrvAlarm that adds no members of its own.
 */
package com.rentavan.android.netcheck;

import de.garrotec.NCmqSrvAlarm;

public class MqService extends NCmqSrvAlarm {

}
