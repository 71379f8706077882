/*
 * Static helpers shared by the app's screens: they read and write stored settings through the
 * app's content provider, keep a process-wide online and validity status, and build the app's
 * alert dialogs, toasts and toolbar menu. Each settings call is a ContentResolver update or query
 * on one path of the same provider authority, so every read and write goes through that provider.
 * updateStatus writes the online flag, derives APP_VALID and APP_ALERTMESSAGE from it and then
 * pings sHandler; setToolbarStatus and showInvalidStatus read that state later. The help and
 * rating-prompt dialogs share the static shown flag, so once one of them has opened, neither opens
 * again while shown stays true.
 */
package org.renvolix.railcal.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import org.renvolix.railcal.R;
import org.renvolix.railcal.ui.ColorKeyActivity;
import org.renvolix.railcal.ui.FeedbackActivity;
import org.renvolix.railcal.ui.MainActivity;
import org.renvolix.railcal.ui.MyPreferences;
import org.renvolix.railcal.ui.RakeKeyActivity;

public class GetNet {

    /**
     * Gets an empty message with what 0 at the end of every updateStatus call, so a screen that
     * sets it can refresh; while it is null nobody is notified.
     */
    public static Handler sHandler = null;

    /**
     * False until updateStatus first runs; after that it is true whenever the stored online flag
     * is not 1, and otherwise it follows the valid argument.
     */
    public static boolean APP_VALID = false;
    public static final String DOMAIN = "http://railcal.company.example";
    public static final int SRVNUM = 22;

    public static final int APP_TYPE = 1;
    /**
     * Appears in dialog titles after "2.", so 224 reads as 2.224.
     */
    public static final int APP_VERSION = 224;
    /**
     * Message text for showInvalidStatus; updateStatus sets it to msg when online and clears it
     * when offline.
     */
    public static String APP_ALERTMESSAGE = "";
    public static String APP_ID = "";

    /**
     * Writes the online flag first and then reads it back through getPrefInt, so the branch below
     * follows what the provider stored rather than the argument. Any online value other than 1
     * counts as offline. Example: online 1, valid 0, msg "m" gives APP_VALID false and message
     * "m"; online 0 gives APP_VALID true and an empty message whatever valid was.
     */
    public static void updateStatus(Activity act, int online, int valid, String msg) throws Exception {
        if(online == 1) {
            setPrefInt(act, "APP_ONLINESTATUS", 1);
        } else {
            setPrefInt(act, "APP_ONLINESTATUS", 0);
        }
        if(getPrefInt(act, "APP_ONLINESTATUS", 0) == 1) {
            if(valid == 0) {
                APP_VALID = false;
            } else {
                APP_VALID = true;
            }
            APP_ALERTMESSAGE = msg;
        } else {
            APP_VALID = true;
            APP_ALERTMESSAGE = "";
        }

        // The handler is notified only after both statics are set, so it sees the new values.
        if(sHandler != null) {
            sHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Uses the default button text and no link, so the button only dismisses the dialog and marks
     * pref as seen.
     */
    public static void showHelp(final Activity act, String title, final String pref, String msg) {
        showHelp(act, title, pref, msg, "Got it.", "");
    }

    /**
     * Both buttons only dismiss; the choice is not reported back to the caller.
     */
    public static void showDlg(final Activity act, String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setMessage(msg)
                .setTitle(title);

        final AlertDialog dlg = builder.create();
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        dlg.dismiss();
                    }
                });

        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        dlg.dismiss();
                    }
                });
        dlg.show();
    }

    /**
     * Shared by showHelp and showPromptRatingDialog and set only to true in this class, so it lets
     * at most one gated dialog open while it keeps that value.
     */
    public static boolean shown = false;

    /**
     * Opens only if no gated dialog has opened yet and the int stored under pref is still 0.
     * Pressing the button stores 1 under pref, so the dialog does not come back for that key; with
     * a non-empty buttonLink the press also opens that address in a viewer. Closing it any other
     * way leaves pref at 0.
     */
    public static void showHelp(final Activity act, String title, final String pref, String msg, String buttonText, final String buttonLink) {
        if(shown == false && getPrefInt(act, pref, 0) == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setMessage(msg)
                    .setTitle(title);

            final AlertDialog dlg = builder.create();
            // An empty link selects the dismiss-only button; buttonLink must not be null, because
            // isEmpty is called on it.
            if(buttonLink.isEmpty()) {
                dlg.setButton(DialogInterface.BUTTON_POSITIVE, buttonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                dlg.dismiss();
                                setPrefInt(act, pref, 1);
                            }
                        });
            } else {
                dlg.setButton(DialogInterface.BUTTON_POSITIVE, buttonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                dlg.dismiss();
                                setPrefInt(act, pref, 1);
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(buttonLink));
                                act.startActivity(i);
                            }
                        });
            }

            // Set before show, so a second call made while this dialog is open is also blocked.
            shown = true;
            dlg.show();
        }
    }

    /**
     * Uses the same gate as showHelp. Yes marks the three fixed rating keys as 1, closes the
     * activity and opens the app's store page. No opens the feedback screen and marks only pref,
     * so prompts gated on other keys can still appear later.
     */
    public static void showPromptRatingDialog(final Activity act, final String pref) {
        if(shown == false && getPrefInt(act, pref, 0) == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            String msg = "Are you satisfied with your RailCal experience? If so, please Review the app on Google Play with a few kind words. Thanks.";
            builder.setMessage(msg)
                    .setTitle("This is RailCal version 2." + APP_VERSION);
            final AlertDialog dlg = builder.create();

            dlg.setButton(DialogInterface.BUTTON_POSITIVE, "Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int id) {
                            dlg.dismiss();
                            setPrefInt(act, "Rating1", 1);
                            setPrefInt(act, "Rating2", 1);
                            setPrefInt(act, "Rating3", 1);
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.renvolix.railcal"));
                            // The activity is finished before the store page starts, so going back
                            // from the store does not return to this screen.
                            act.finish();
                            act.startActivity(i);
                        }
                    });
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int id) {
                            dlg.dismiss();
                            Intent i = new Intent(act, FeedbackActivity.class);
                            act.startActivity(i);
                            setPrefInt(act, pref, 1);
                        }
                    });

            shown = true;
            dlg.show();
        }
    }

    /**
     * Not gated by shown or by any setting, so it opens on every call, for example from the
     * toolbar's rate item. Its single button finishes the activity and opens the store page.
     */
    public static void showRatingDialog(final Activity act) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        String msg = "Hope you had a good experience.";
        builder.setMessage(msg)
                .setTitle("This is RailCal version 2." + APP_VERSION);
        final AlertDialog dlg = builder.create();

        dlg.setButton(DialogInterface.BUTTON_POSITIVE, "Rate RailCal on Google Play",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        dlg.dismiss();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.renvolix.railcal"));
                        act.finish();
                        act.startActivity(i);
                    }
                });
        dlg.show();
    }

    /**
     * Shows the alert text last stored by updateStatus; its only button finishes the activity and
     * opens the store page.
     */
    public static void showInvalidStatus(final Activity act) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setMessage(APP_ALERTMESSAGE)
                .setTitle("Upgrade RailCal");
        final AlertDialog dlg = builder.create();

        dlg.setButton(DialogInterface.BUTTON_POSITIVE, "Go to Google Play",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        dlg.dismiss();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.renvolix.railcal"));
                        act.finish();
                        act.startActivity(i);
                    }
                });
        dlg.show();
    }

    /**
     * Long-duration toast centred on the screen instead of at the default bottom position.
     */
    public static void makeToast(Context c, String m) {
        Toast toast = Toast.makeText(c, m, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Needs a Toolbar with the id toolbar in act's layout. It inflates menuRes, routes item clicks
     * to the actions below and ends by setting the online or offline indicator. Only the refresh
     * item uses curIntent, and viewPager may be null.
     */
    public static void setupToolbar(final Activity act, int menuRes, final Intent curIntent, final ViewPager viewPager, boolean setLogo) {
        Toolbar toolbar = (Toolbar)act.findViewById(R.id.toolbar);
        if(setLogo) {
            toolbar.setLogo(R.mipmap.ic_logo);
        }
        toolbar.inflateMenu(menuRes);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem mi) {
                boolean handled = false;

                int mitemid = mi.getItemId();
                 if (mitemid == R.id.action_home) {
                    Intent i = new Intent(act, MainActivity.class);
                    act.finish();
                    act.startActivity(i);
                    handled = true;
                } else if (mitemid == R.id.action_logout) {
                    // Logout clears the stored login and session values and resets the update
                    // counter before the main screen is rebuilt.
                    setPref(act, "email", "");
                    setPref(act, "pwd", "");
                    setPrefInt(act, "Auth", 0);
                    setPref(act, "iric", "");
                    setPref(act, "irib", "");
                    setPrefInt(act, "userID", 0);
                    setPref(act, "jsessionid", "");
                    setPrefInt(act, "PrevUpdatedOnNum", 0);
                    act.finish();
                    // When logout comes from another screen, the retained main activity is
                    // finished too, so the fresh MainActivity started below is not stacked on an
                    // old one.
                    if(act != MainActivity.sMainActivity) {
                        MainActivity.sMainActivity.finish();
                        MainActivity.sMainActivity = null;
                    }
                    // else no need, since act.finish() will take care of it
                    Intent i = new Intent(act, MainActivity.class);
                    Bundle b = new Bundle();
                    // The restarted main screen receives initTab 2.
                    b.putInt("initTab", 2);
                    i.putExtras(b);
                    act.startActivity(i);
                    handled = true;
                } else if (mitemid == R.id.action_rate) {
                    GetNet.showRatingDialog(act);
                    handled = true;
                } else if (mitemid == R.id.action_preferences) {
                    Intent i = new Intent(act, MyPreferences.class);
                    act.startActivity(i);
                    handled = true;
                } else if (mitemid == R.id.action_feedback) {
                    Intent i = new Intent(act, FeedbackActivity.class);
                    act.startActivity(i);
                    handled = true;
                } else if (mitemid == R.id.action_colorkey) {
                    Intent i = new Intent(act, ColorKeyActivity.class);
                    act.startActivity(i);
                    handled = true;
                } else if (mitemid == R.id.action_rakekey) {
                    Intent i = new Intent(act, RakeKeyActivity.class);
                    act.startActivity(i);
                    handled = true;
                } else if (mitemid == R.id.action_demo) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example/railcaldemo"));
                    act.startActivity(i);
                    handled = true;
                } else if (mitemid == R.id.action_refresh) {
                    // Refresh restarts the same screen with its own intent and adds initTab set to
                    // the pager's current page. For example, on page 1 the extras get initTab 1,
                    // replacing any earlier initTab.
                    Bundle curBundle = curIntent.getExtras();
                    if(curBundle == null) {
                        curBundle = new Bundle();
                    }
                    if(viewPager != null) {
                        curBundle.putInt("initTab", viewPager.getCurrentItem());
                    }
                    curIntent.putExtras(curBundle);
                    act.finish();
                    act.startActivity(curIntent);
                    handled = true;
                }

                // False tells the toolbar that the item was not consumed here.
                return handled;
            }
        });

        setToolbarStatus(act, toolbar);
    }

    /**
     * Key and value travel as the two selection arguments, with an empty ContentValues and an
     * empty where clause; how they are stored is up to the provider behind the prefint path.
     */
    public static void setPrefInt(Context c, String key, int val) {
        ContentResolver cr = c.getContentResolver();
        ContentValues contentValues = new ContentValues();
        Uri uri = Uri.parse("content://org.renvolix.railcal.datasrc/prefint");
        cr.update(uri, contentValues, "", new String[] {key, String.valueOf(val)});
    }

    /**
     * String counterpart of setPrefInt on the pref path, with the same argument layout.
     */
    public static void setPref(Context c, String key, String val) {
        ContentResolver cr = c.getContentResolver();
        ContentValues contentValues = new ContentValues();
        Uri uri = Uri.parse("content://org.renvolix.railcal.datasrc/pref");
        cr.update(uri, contentValues, "", new String[] {key, val});
    }

    /**
     * Reads the value column from the first row the provider returns for key and passes it through
     * MyOtherUtils.myTrim.
     */
    public static String getKeyValue(Context c, String key) {
        ContentResolver cr = c.getContentResolver();
        Uri uri = Uri.parse("content://org.renvolix.railcal.datasrc/keyvalue");
        Cursor cursor = cr.query(uri, null, "1", new String[] {key}, "1");

        cursor.moveToFirst();
        String retval = cursor.getString(cursor.getColumnIndex("value"));
        cursor.close();

        return MyOtherUtils.myTrim(retval);
    }

    /**
     * Writes through the same keyvalue path that getKeyValue reads, using the same two-argument
     * layout as setPref.
     */
    public static void setKeyValue(Context c, String key, String val) {
        ContentResolver cr = c.getContentResolver();
        ContentValues contentValues = new ContentValues();
        Uri uri = Uri.parse("content://org.renvolix.railcal.datasrc/keyvalue");
        cr.update(uri, contentValues, "", new String[] {key, val});
    }

    /**
     * Sends key and defaultVal as selection arguments and returns the retVal column of the first
     * row, so any fallback to defaultVal happens in the provider.
     */
    public static int getPrefInt(Context c, String key, int defaultVal) {
        ContentResolver cr = c.getContentResolver();
        Uri uri = Uri.parse("content://org.renvolix.railcal.datasrc/prefint");
        Cursor cursor = cr.query(uri, null, "1", new String[] {key, String.valueOf(defaultVal)}, "1");

        cursor.moveToFirst();
        int retval = cursor.getInt(cursor.getColumnIndex("retVal"));
        cursor.close();

        return retval;
    }
    /**
     * Same query shape as getPrefInt, on the pref path. A null cursor gives an empty string, not
     * defaultVal.
     */
    public static String getPref(Context c, String key, String defaultVal) {
        ContentResolver cr = c.getContentResolver();
        Uri uri = Uri.parse("content://org.renvolix.railcal.datasrc/pref");
        Cursor cursor = cr.query(uri, null, "1", new String[] {key, String.valueOf(defaultVal)}, "1");

        if(cursor == null) {
            return "";
        }
        cursor.moveToFirst();
        String retval = cursor.getString(cursor.getColumnIndex("retVal"));
        cursor.close();

        return retval;
    }

    /**
     * Shows exactly one of the two indicator views: online when the stored flag is 1, offline
     * otherwise. If the inflated menu lacks either view, it returns and leaves both untouched.
     */
    public static void setToolbarStatus(Activity act, Toolbar toolbar) {
        View offline = toolbar.findViewById(R.id.action_offline);
        View online = toolbar.findViewById(R.id.action_online);

        if(offline == null || online == null) {
            return;
        }
        if(getPrefInt(act, "APP_ONLINESTATUS", 0) == 1) {
            offline.setVisibility(View.GONE);
            online.setVisibility(View.VISIBLE);
        } else {
            offline.setVisibility(View.VISIBLE);
            online.setVisibility(View.GONE);
        }
    }
}
