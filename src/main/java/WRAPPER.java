/*
 * Puts a license screen in front of MainClass: the first startApp only shows the LicenseChecker
 * start screen, and later calls, such as the one from restartApp, run the game's startup unless a
 * license screen is active. verifyLicense shows the exit screen for a WRAPPER and otherwise
 * destroys the MIDlet at once.
 */
import javax.microedition.midlet.MIDlet;

public class WRAPPER extends MainClass{

private boolean started;private static boolean licenseInProgress;

public static void verifyLicense(MIDlet midlet)
       {if(midlet instanceof WRAPPER){licenseInProgress=true;

WRAPPER wrapper=(WRAPPER)midlet;LicenseChecker checker=new LicenseChecker(midlet);

checker.setAppId("YOUR_APP_ID");checker.setMidlet(wrapper);checker.showExitScreen();}else{

midlet.notifyDestroyed();}}
                       
public final void exitApp(){licenseInProgress=false;notifyDestroyed();}public void startApp ()

{if(started){if(!licenseInProgress){try {super.startApp();} catch(Exception e){}}}else{

started=true;licenseInProgress=true;LicenseChecker checker=new LicenseChecker(this);

checker.setAppId("YOUR_APP_ID");checker.setMidlet(this);checker.showStartScreen();}}                      
public final void restartApp()
                       
{licenseInProgress=false;try{initialize();}catch(Exception e){throw
new Error(e.toString());}try{startApp();}catch(Exception e){throw new Error(e.getMessage());}}}
