/*
 * Declares MqBoot as a subclass of NCmqBoot that adds no members of its own.
 */
package com.rentavan.android.netcheck;

import de.garrotec.NCmqBoot;

public class MqBoot extends NCmqBoot {

}
