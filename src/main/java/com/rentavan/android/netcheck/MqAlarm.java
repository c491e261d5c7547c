/*
 * Declares MqAlarm as a subclass of NCmqAlarm that adds no members of its own.
 */
package com.rentavan.android.netcheck;

import de.garrotec.NCmqAlarm;

public class MqAlarm extends NCmqAlarm {

}
