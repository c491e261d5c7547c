/*
 * Base activity returning the application object cast to GPSiesdroidApplication; the cast throws
 * if the running application is another type.
 */
package com.rentavan.android;

import androidx.appcompat.app.AppCompatActivity;

abstract public class RentaVanBaseActivity extends AppCompatActivity {

    /**
     * @return The application instance GPSiesdroidApplication.
     */
    public GPSiesdroidApplication getRentavanApplication() {
        return (GPSiesdroidApplication) super.getApplication();
    }

}
