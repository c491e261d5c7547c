/*
 * Subclasses NCmqBoot without adding any members, giving the app its own concrete class.
 */
package com.rentavan.android.netcheck;

import de.garrotec.NCmqBoot;

public class MQBootGPS extends NCmqBoot {

}
