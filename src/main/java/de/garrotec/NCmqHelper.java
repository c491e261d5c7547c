package de.garrotec;

import a.a.a.c;
import a.a.a.d;
import a.a.j.a_2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import de.garrotec.a.a.i;
import de.garrotec.c.l;
import de.garrotec.c.n;
import de.garrotec.d.at;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Static entry point. prepare must be called first. Most other calls post work on _sHandlerInit,
 * which is null before that. Tasks posted with the same delay run in posting order, so they run
 * after the _prepare task.
 */
public final class NCmqHelper {

    //------------------------------------ C O N S T ------------------------------------------------------------------
    public static final String BUILD = "3.3.296";
    public static final String BUILD_DATE_STR = "2019-08-05 16:33:23";
    public static final Date BUILD_DATE;

    static {
        Date date;
        try {
            // Locale.ROOT keeps parsing independent of the device locale. On any failure the
            // current time is used instead, so BUILD_DATE is never null.
            date = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.ROOT ).parse( BUILD_DATE_STR );
        } catch( Throwable th ) {
            date = new Date();
        }
        BUILD_DATE = date;
    }
    //----------------------------------------------------------------------------------------------------------------------
    public static final boolean BUILD_IS_GE_OREO = n.e;
    public static final int PERMISSION_REQ_CODE = 111;
    public static final long TM_INIT_DELAYED_MS = 50L; // Delay for the posted initialization and configuration tasks
    //----------------------------------------------------------------------------------------------------------------------
    private static final String TAG = "NCmqHelper";
    //----------------------------------------------------------------------------------------------------------------------
    private static final boolean FLAG_INIT_STANDARD = false;
    //------------------------------------ S T A T I C ----------------------------------------------------------------
    static boolean _sFlgCnf = false; // used for configuration
    private static Handler _sHandlerInit; // Initialized by prepare method, runs the delayed tasks
    private static Icon _sNfIcon; // Notification icon. Otherwise null
    //------------------------------------ C O N S T R U C T I O N ----------------------------------------------------
    private NCmqHelper() {}
    //------------------------------------ P U B L I C   S T A T I C   M E T H O D S ----------------------------------
    public static <SAD extends NCmqSrvDevAct> void prepareNoBackground( Application app,
                                                                         String apiKey, String pubAesKey, Class<SAD> cls ) {
        // No service class and no job class are passed; both reach _prepare as null.
        prepare( app, apiKey, pubAesKey, null, cls, null );
    }

    public static void prepareNoBackground( Application app, String apiKey, String pubAesKey ) {
        prepare( app, apiKey, pubAesKey, null, null, null );
    }

    /**
     * Arguments are checked at once, and IllegalArgumentException is thrown for a null app or a
     * rejected key. The setup itself runs TM_INIT_DELAYED_MS later. A second call replaces
     * _sHandlerInit, but tasks already posted still run.
     */
    public static <SBG extends NCmqSrvMgr, SAD extends NCmqSrvDevAct, SJ extends NCmqSrvJob> void prepare( Application app,
                                                                                                            String apiKey, String pubAesKey, Class<SBG> cls, Class<SAD> clsADev, Class<SJ> clsJobDL ) {
        if( ( app == null ) || a_2.a( apiKey ) || a_2.a( pubAesKey ) ) {
            throw new IllegalArgumentException( "MQ: Invalid paramters!" );
        }
        if( !( app instanceof d ) ) {
            a.a.a.a_2.a( app, apiKey, BUILD );
        }
        // This must be set before start or any posted cnf call, since they post on this handler.
        _sHandlerInit = new Handler( Looper.getMainLooper() );

        Runnable task = new Runnable() {
            @Override
            public void run() {
                _prepare( app, apiKey, pubAesKey, cls, clsADev, clsJobDL );
            }
        };
        _sHandlerInit.postDelayed( task, TM_INIT_DELAYED_MS );
    }

    /**
     * Sets the application notification icon bitmap or remove it
     *
     * @param bmIcon Icon bitmap, <code>null</code> removes the icon
     */
    public static void setNotificationIcon( Bitmap bmIcon ) {
        // Below API 23 the call is ignored and any earlier icon stays, because Icon exists only
        // from API 23.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            _sNfIcon = bmIcon == null ? null : Icon.createWithBitmap( bmIcon );
        }
    }

    /**
     * Triggers a new external sample.
     */
    public static void newSample() {
        // This is silently ignored while de.garrotec.c.a_2.b() is false.
        if( de.garrotec.c.a_2.b() ) {
            de.garrotec.c.a_2.a().a( -1L, i.EXTERNAL );
        }
    }

    public static void requestPermissionsDefault( Activity activity ) {
        if( activity == null ) {
            throw new IllegalArgumentException( "MQ: permission() needs a valid activity!" );
        }
        a.a.a.a_2.a( activity, c.ACCESS_COARSE_LOCATION, c.ACCESS_FINE_LOCATION, c.READ_PHONE_STATE, c.READ_CALL_LOG );
    }

    /**
     * @param activity  Activity which triggers permission check.
     * @param progPerms Strings with android permissions which are needed for the application.
     *                  The permissions defined by the library are added.
     */
    public static void requestPermissionsExt( Activity activity, String... progPerms ) {
        if( activity == null ) {
            throw new IllegalArgumentException( "MQ: permission() needs a valid activity!" );
        }
        if( progPerms == null ) {
            throw new IllegalArgumentException( "MQ: permission() strings not specified!" );
        }
        // Use a set with no duplicates
        Set<String> perms = new HashSet<>( Arrays.asList( progPerms ) );

        // Every value of c is added, so the request always contains the library permissions, even
        // when progPerms is empty.
        for( c lib_perm : c.values() ) {
            perms.add( lib_perm.g );
        }
        // Now build array
        a.a.a.a_2.a( activity, perms.toArray( new String[perms.size()] ) );
    }

    /**
     * Low level permission request.
     *
     * @param activity  Activity which triggers permission check.
     * @param progPerms Strings with android permissions which are needed for the application.
     */
    public static void requestPermissionsManually( Activity activity, String... progPerms ) {
        Set<String> perms = new HashSet<>();

        if( activity == null ) {
            throw new IllegalArgumentException( "MQ: permission() needs a valid activity!" );
        }
        if( progPerms == null ) {
            throw new IllegalArgumentException( "MQ: permission() strings not specified!" );
        }
        // Only the given strings are requested. Unlike requestPermissionsExt, the library
        // permissions are not added.
        a.a.a.a_2.a( activity, progPerms );
    }

    /**
     * @return The ID of current device
     */
    public static String getMyID() {
        // Returns null while de.garrotec.c.a_2.b() is false.
        if( !de.garrotec.c.a_2.b() ) {
            return null;
        }
        return de.garrotec.c.a_2.a().l();
    }

    /**
     * Drops the collected data of this device.
     */
    public static void dropMyData() {
        // Does nothing while de.garrotec.c.a_2.b() is false.
        if( !de.garrotec.c.a_2.b() ) {
            return;
        }
        de.garrotec.c.a_2.a().n();
    }

    /**
     * Starts or stops the analytics according to the consent of the user.
     *
     * @param consent <code>true</code> consent is given. <code>false</code> the consent is breach or
     *                disabled.
     */
    public static void start( boolean consent ) {
        // Due to delayed initialization the call must be made delayed
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The consent result is ORed into the flag gathered by cnf tasks posted earlier.
                // The combined flag is then handed on and reset, as in cnfFinish.
                _sFlgCnf |= de.garrotec.c.a_2.b() && de.garrotec.c.a_2.a().d( consent );
                de.garrotec.c.a_2.a().a( _sFlgCnf );
                // The reset makes the next batch of cnf calls start from FLAG_INIT_STANDARD.
                _sFlgCnf = FLAG_INIT_STANDARD;
            }
        };
        _sHandlerInit.postDelayed( task, TM_INIT_DELAYED_MS );
    }

    public static void cnfSetUploadURL( final String urlNew ) {
        // Due to delayed initialization the call must be made delayed
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Each cnf task ORs its result into _sFlgCnf. The accumulated flag is only handed
                // on by a later cnfFinish or start.
                _sFlgCnf |= de.garrotec.c.a_2.b() && de.garrotec.c.a_2.a().a( urlNew );
            }
        };
        _sHandlerInit.postDelayed( task, TM_INIT_DELAYED_MS );

    }

    public static void cnfSetOnlineMode( final boolean isModeOn ) {
        // Due to delayed initialization the call must be made delayed
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _sFlgCnf |= de.garrotec.c.a_2.b() && de.garrotec.c.a_2.a().g( isModeOn );
            }
        };
        _sHandlerInit.postDelayed( task, TM_INIT_DELAYED_MS );
    }

    public static void cnfCapEnableBackground( final boolean isEnabled ) {
        // Due to delayed initialization the call must be made delayed
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // This is the same as the |= form used elsewhere. The && still keeps a_2.a() from
                // being called when a_2.b() is false.
                _sFlgCnf = _sFlgCnf | ( de.garrotec.c.a_2.b() && de.garrotec.c.a_2.a().c( isEnabled ) );
            }
        };
        _sHandlerInit.postDelayed( task, TM_INIT_DELAYED_MS );
    }

    public static void cnfDeactivate() {
        // Due to delayed initialization the call must be made delayed
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // This uses the same d(false) call as start(false), but the flag is only collected
                // here and not handed on.
                _sFlgCnf |= de.garrotec.c.a_2.b() && de.garrotec.c.a_2.a().d( false );
            }
        };
        _sHandlerInit.postDelayed( task, TM_INIT_DELAYED_MS );
    }

    public static void cnfActivate() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _sFlgCnf |= de.garrotec.c.a_2.b() && de.garrotec.c.a_2.a().d( true );
            }
        };
        _sHandlerInit.postDelayed( task, TM_INIT_DELAYED_MS );
    }

    public static void cnfSetLocTimes( final int gpsSTO, final int gpsMax, final int netSTO, final int netMax ) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The four values are passed on unchecked.
                _sFlgCnf |= de.garrotec.c.a_2.b() && de.garrotec.c.a_2.a().a( gpsSTO, gpsMax, netSTO, netMax );
            }
        };
        _sHandlerInit.postDelayed( task, TM_INIT_DELAYED_MS );
    }

    public static void cnfEnableLocForeGroundService( final boolean isEnabled ) {
        // Due to delayed initialization the call must be made delayed
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _sFlgCnf |= de.garrotec.c.a_2.b() && de.garrotec.c.a_2.a().b( isEnabled );
            }
        };
        _sHandlerInit.postDelayed( task, TM_INIT_DELAYED_MS );
    }

    public static void cnfFinish() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // This is posted last, so it runs after the cnf tasks posted before it. It hands
                // on their combined flag and resets it.
                de.garrotec.c.a_2.a().a( _sFlgCnf );
                _sFlgCnf = FLAG_INIT_STANDARD;
            }

        };
        _sHandlerInit.postDelayed( task, TM_INIT_DELAYED_MS );
    }

    public static boolean capIsBackGround() {
        // Returns false without calling p() while de.garrotec.c.a_2.b() is false.
        return de.garrotec.c.a_2.b() && de.garrotec.c.a_2.a().p();
    }

    /**
     * Shows a dialog which informs user about further steps to have the working app in background
     *
     * @param ctx   Context used for the resources and the dialog
     * @param hdrID Resource id of the header
     * @param msgID Resource id of the body
     * @param btnID Resource id of the button
     */
    public static void openDialogAppDozeBehavior( Context ctx, int hdrID, int msgID, int btnID ) {
        Resources res = ctx.getResources();

        // Invalid resource IDs make getString throw Resources.NotFoundException before any dialog
        // is shown.
        at.a( ctx, res.getString( hdrID ), res.getString( msgID ), res.getString( btnID ) );
    }

    /**
     * Shows a dialog which informs user about further steps to have the working app in background
     *
     * @param ctx Context used for the dialog
     * @param hdr Text of the header
     * @param msg Text of the body
     * @param btn Text of the button
     */
    public static void openDialogAppDozeBehavior( Context ctx, String hdr, String msg, String btn ) {
        at.a( ctx, hdr, msg, btn );
    }
    //------------------------------------ S T A T I C   P R I V A T E   M E T H O D S --------------------------------

    static Icon _getNfIcon() {
        // Returns null when no icon was set, when it was removed, or below API 23.
        return _sNfIcon;
    }

    /**
     * Internal initialization
     */
    static <SBG extends NCmqSrvMgr, SAD extends NCmqSrvDevAct, SJ extends NCmqSrvJob> void _prepare( final Application app, final String apiKey,
                                                                                                      final String pubAesKey, Class<SBG> cls, Class<SAD> clsADev, Class<SJ> clsJobDL ) {
        try {
            // Any Throwable is caught and passed to a.a.f.a_2.b, so a failed setup does not
            // propagate out of the main looper task.
            de.garrotec.c.a_2.a( pubAesKey, new l( cls, clsADev, clsJobDL ) );

        } catch( Throwable th ) {
            a.a.f.a_2.b( TAG, th );
        }
    }

}
