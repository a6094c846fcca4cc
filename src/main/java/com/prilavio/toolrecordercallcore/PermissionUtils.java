/*
 * Checks Android runtime permissions and requests them, first explaining any the user has already
 * refused. Each request method tests its has-check and asks collectRationaleMessages for text
 * covering permissions the system says need explaining. It then either shows a non-cancelable
 * RationaleDialogFragment or calls ActivityCompat.requestPermissions at once. The dialog's type
 * travels in its arguments to PermissionDialogClickListener, which makes the matching request
 * after OK is pressed. Below API 23 every has-check returns true and no rationale is built, and
 * the call-recording flag from AppConfig widens the permission sets.
 */
package com.prilavio.toolrecordercallcore;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.device.DeviceInfo;

public class PermissionUtils {

    /**
     * Compares with API level P (28) through SettingsUtil.isSdkBelow. isMarshmallowOrLaterCheck,
     * by contrast, compares DeviceInfo's SDK version with M (23).
     */
    public static boolean isMarshmallowOrLater() {

        return SettingsUtil.isSdkBelow(Build.VERSION_CODES.P);
    }
    /**
     * Does nothing when the recording set is already granted. Otherwise it shows the rationale
     * dialog tagged "initial-permisions" if any missing permission needs explaining, or requests
     * the set directly.
     */
    public static void requestPermissionsIfNeeded(final AppCompatActivity activity) {
        if (!hasRecordingPermissions(activity)) {
            // For Marshmallow upwards we request the necessary runtime
            // permissions

                final StringBuilder builder = new StringBuilder();
                if (collectRationale(activity, builder)) {
                    RationaleDialogFragment.newInstance(RATIONALE_TYPE_INITIAL, builder.toString())
                            .show(activity.getSupportFragmentManager(), "initial-permisions");
                } else {
                    requestRecordingPermissions(activity);
                }

        }
    }

    /**
     * Performs no permission check; it is true whenever call recording is enabled or
     * isMarshmallowOrLater is true.
     */
    public static boolean hasAllPermissions() {
        return isCallRecordingEnabled() || isMarshmallowOrLater();
    }

    /**
     * Below API 23 permissions are granted at install, so this returns true. Otherwise all five
     * base permissions must be granted. With call recording enabled PROCESS_OUTGOING_CALLS is also
     * needed, and on API 28 or later READ_CALL_LOG as well. Example: with call recording on at API
     * 28, the base set and outgoing calls granted but call log denied, the result is false.
     */
    public static boolean hasRecordingPermissions(Context c) {
        if (DeviceInfo.getSdkVersion() < 23) {
            return true;
        }
        boolean hasPermissions = false;
        int hasRecordAudio = ContextCompat.checkSelfPermission(c,
                Manifest.permission.RECORD_AUDIO);
        int phoneState = ContextCompat.checkSelfPermission(c,
                Manifest.permission.READ_PHONE_STATE);
        // Despite its name, callLog holds the READ_EXTERNAL_STORAGE result.
        int callLog = ContextCompat.checkSelfPermission(c,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeExternalStorage = ContextCompat.checkSelfPermission(c,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readContacts = ContextCompat.checkSelfPermission(c,
                Manifest.permission.READ_CONTACTS);
        if (hasRecordAudio == PackageManager.PERMISSION_GRANTED
                && phoneState == PackageManager.PERMISSION_GRANTED
                && callLog == PackageManager.PERMISSION_GRANTED
                && writeExternalStorage == PackageManager.PERMISSION_GRANTED
                && readContacts == PackageManager.PERMISSION_GRANTED) {
            hasPermissions = true;
        }

        if (PermissionUtils.isCallRecordingEnabled()) {
            // Each extra check runs only while the result is still true, so a false from the base
            // set is never turned back to true.
            if (hasPermissions) {
                int outgoingPermission = ContextCompat.checkSelfPermission(c,
                        Manifest.permission.PROCESS_OUTGOING_CALLS);
                if (outgoingPermission == PackageManager.PERMISSION_GRANTED) {
                    hasPermissions = true;
                } else {
                    hasPermissions = false;
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && PermissionUtils.isCallRecordingEnabled()) {
            if (hasPermissions) {
                int callLogPermission = ContextCompat.checkSelfPermission(c,
                        Manifest.permission.READ_CALL_LOG);
                if (callLogPermission == PackageManager.PERMISSION_GRANTED) {
                    hasPermissions = true;
                } else {
                    hasPermissions = false;
                }
            }
        }
        return hasPermissions;
    }

    /**
     * Needs both external storage read and write; below API 23 it is always true.
     */
    public static boolean hasStoragePermissions(Context c) {
        if (DeviceInfo.getSdkVersion() < 23) {
            return true;
        }
        boolean hasPermissions = false;
        int callLog = ContextCompat.checkSelfPermission(c,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeExternalStorage = ContextCompat.checkSelfPermission(c,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (callLog == PackageManager.PERMISSION_GRANTED
                && writeExternalStorage == PackageManager.PERMISSION_GRANTED) {
            hasPermissions = true;
        }
        return hasPermissions;
    }

    /**
     * Read from the AppConfig environment on every call, so it decides at the time of each check
     * or request which call permissions are included.
     */
    public static boolean isCallRecordingEnabled() {
        return AppConfig.getEnvironment().isCallRecordingEnabled();
    }

    /**
     * Same chain as hasRecordingPermissions but without READ_CONTACTS in the base set, so a user
     * who refused contacts can still pass.
     */
    public static boolean hasRecordingPermissionsNoContacts(Context c) {
        if (DeviceInfo.getSdkVersion() < 23) {
            return true;
        }
        boolean hasPermissions = false;
        int hasRecordAudio = ContextCompat.checkSelfPermission(c,
                Manifest.permission.RECORD_AUDIO);
        int phoneState = ContextCompat.checkSelfPermission(c,
                Manifest.permission.READ_PHONE_STATE);
        int callLog = ContextCompat.checkSelfPermission(c,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeExternalStorage = ContextCompat.checkSelfPermission(c,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasRecordAudio == PackageManager.PERMISSION_GRANTED
                && phoneState == PackageManager.PERMISSION_GRANTED
                && callLog == PackageManager.PERMISSION_GRANTED
                && writeExternalStorage == PackageManager.PERMISSION_GRANTED) {
            hasPermissions = true;
        }
        if (PermissionUtils.isCallRecordingEnabled()) {
            if (hasPermissions) {
                int outgoingPermission = ContextCompat.checkSelfPermission(c,
                        Manifest.permission.PROCESS_OUTGOING_CALLS);
                if (outgoingPermission == PackageManager.PERMISSION_GRANTED) {
                    hasPermissions = true;
                } else {
                    hasPermissions = false;
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && PermissionUtils.isCallRecordingEnabled()) {
            if (hasPermissions) {
                int callLogPermission = ContextCompat.checkSelfPermission(c,
                        Manifest.permission.READ_CALL_LOG);
                if (callLogPermission == PackageManager.PERMISSION_GRANTED) {
                    hasPermissions = true;
                } else {
                    hasPermissions = false;
                }
            }
        }

        return hasPermissions;
    }

    /**
     * The storage pair plus GET_ACCOUNTS, the same three permissions that
     * requestCallStoragePermissions asks for.
     */
    public static boolean hasStorageAndAccountPermissions(Context c) {
        if (DeviceInfo.getSdkVersion() < 23) {
            return true;
        }
        boolean hasPermissions = false;
        final int callLog = ContextCompat.checkSelfPermission(c,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        final int writeExternalStorage = ContextCompat.checkSelfPermission(c,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final int accounts = ContextCompat.checkSelfPermission(c,
                Manifest.permission.GET_ACCOUNTS);
        if (callLog == PackageManager.PERMISSION_GRANTED
                && writeExternalStorage == PackageManager.PERMISSION_GRANTED
                && accounts == PackageManager.PERMISSION_GRANTED) {
            hasPermissions = true;
        }
        return hasPermissions;
    }

    public static boolean hasContactsPermission(final Context c) {
        if (DeviceInfo.getSdkVersion() < 23) {
            return true;
        }
        boolean hasPermission = false;
        final int readContacts = ContextCompat.checkSelfPermission(c,
                Manifest.permission.READ_CONTACTS);
        if (readContacts == PackageManager.PERMISSION_GRANTED) {
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * Group 1 needs storage and accounts, while every other value needs storage only, matching the
     * branches of requestPermissionsForType.
     */
    public static boolean hasPermissionsForGroup(final Context c, final int type) {
        // group 1 needs the account permission as well
        if (type != 1) {
            return PermissionUtils.hasStorageAccess(c);
        }
        return PermissionUtils.hasStorageAndAccountPermissions(c);
    }

    /**
     * The result comes back to the activity's onRequestPermissionsResult with request code 44.
     */
    public static void requestCloudStoragePermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                COULD_PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Group 1 takes the accounts-and-storage rationale path; any other group takes the
     * storage-only cloud path.
     */
    public static void requestPermissionsForType(final AppCompatActivity activity,
                                                 final int mPermissionGroup) {
        if (mPermissionGroup != 1) {
            PermissionUtils.requestCloudPermissions(activity);
        } else {
            PermissionUtils.requestRecordingPermissionsWithRationale(activity);
        }
    }

    public static boolean isMarshmallowOrLaterCheck() {
        return DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.M;
    }

    /**
     * Results arrive with request code 43.
     */
    public static void requestCallStoragePermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.GET_ACCOUNTS },
                CALL_PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Shows the rationale dialog whenever storage is missing, without asking the system whether an
     * explanation is due, unlike requestCloudPermissions. Its OK button then requests the storage
     * pair.
     */
    public static void requestStoragePermissionsForPlay(final AppCompatActivity activity) {
        if (!hasStoragePermissions(activity)) {
            // For Marshmallow upwards we request the necessary runtime
            // permissions

                RationaleDialogFragment.newInstance(PermissionUtils.RATIONALE_TYPE_PLAY_BACKUP,
                        activity.getString(R.string.rationale_permission_for_play))
                        .show(activity.getSupportFragmentManager(), "storage-permisions");

        }
    }

    /**
     * Request codes passed to requestPermissions. They share numbers with the rationale types, but
     * those only travel in the dialog's arguments, so the two sets never meet.
     */
    private static final int CALL_PERMISSIONS_REQUEST_CODE = 43;

    private static final int COULD_PERMISSIONS_REQUEST_CODE = 44;

    /**
     * Stored in the dialog arguments and switched on by PermissionDialogClickListener to choose
     * which request follows the OK button.
     */
    public static final int RATIONALE_TYPE_CALL_RECORDING = 43;
    public static final int RATIONALE_TYPE_CLOUD = 44;
    public static final int RATIONALE_TYPE_INITIAL = 45;
    public static final int RATIONALE_TYPE_PLAY_BACKUP = 46;

    public static boolean hasStorageAccess(Context c) {
        return hasStoragePermissions(c);
    }

    /**
     * Storage-only counterpart of requestPermissionsIfNeeded, using the dialog tag
     * "cloud-permisions" and type RATIONALE_TYPE_CLOUD.
     */
    public static void requestCloudPermissions(final AppCompatActivity activity) {
        if (!hasStorageAccess(activity)) {
            // For Marshmallow upwards we request the necessary runtime
            // permissions

                final StringBuilder builder = new StringBuilder();
                if (collectCloudBackupRationale(activity, builder)) {
                    RationaleDialogFragment.newInstance(RATIONALE_TYPE_CLOUD, builder.toString())
                            .show(activity.getSupportFragmentManager(), "cloud-permisions");
                } else {
                    requestCloudStoragePermissions(activity);
                }

        }
    }

    /**
     * With call recording enabled, the list adds READ_CALL_LOG and PROCESS_OUTGOING_CALLS whatever
     * the API level; collectRationaleMessages fills the builder.
     */
    private static boolean collectRationale(final Activity mActivity,
                                            final StringBuilder builder) {
        String[] permissions;

        if (PermissionUtils.isCallRecordingEnabled()) {
            permissions = new String[] { Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.PROCESS_OUTGOING_CALLS,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_CONTACTS };
        } else {
            permissions = new String[] { Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_CONTACTS };
        }

        return collectRationaleMessages(mActivity, builder, permissions);
    }

    /**
     * Returns true only when storage is already granted; otherwise it starts the backup rationale
     * and returns false. The cast means mActivity must be an AppCompatActivity, or a
     * ClassCastException follows.
     */
    public static boolean ensureStoragePermissions(final Activity mActivity) {
        if (!PermissionUtils.hasStoragePermissions(mActivity)) {
            final AppCompatActivity activity = (AppCompatActivity) mActivity;
            PermissionUtils.requestBackupPermissions(activity);
            return false;
        } else {
            return true;
        }
    }

    static void requestRecordingPermissions(Activity activity) {
        // A null activity is logged and nothing is requested. This can happen, for example, when a
        // dialog fragment is no longer attached and getActivity returns null.
        if (activity == null) {
            AppLog.log("PermissionUtils", "Can't request permissions activity is null");
            return;
        }
        String[] permissions;
        if (PermissionUtils.isCallRecordingEnabled()) {
            // Below API 28 READ_CALL_LOG is left out of the call-recording set; at 28 or later it
            // is added. Results arrive with request code 45.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                permissions = new String[] { Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.PROCESS_OUTGOING_CALLS,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_CONTACTS };
            } else {
                permissions = new String[] { Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_CALL_LOG,
                        Manifest.permission.PROCESS_OUTGOING_CALLS,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_CONTACTS };
            }
        } else {
            permissions = new String[] { Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_CONTACTS };
        }
        ActivityCompat.requestPermissions(activity, permissions, RECORDING_PERMISSION_REQUEST_CODE);
    }

    public static final int RECORDING_PERMISSION_REQUEST_CODE = 45;

    /**
     * Despite its name, this checks and requests storage plus GET_ACCOUNTS, showing a
     * RATIONALE_TYPE_CALL_RECORDING dialog when an explanation is due. It reuses the
     * "cloud-permisions" tag of requestCloudPermissions.
     */
    public static void requestRecordingPermissionsWithRationale(AppCompatActivity activity) {
        // Check whether all permissions are currently granted
        if (!hasStorageAndAccountPermissions(activity)) {
            final StringBuilder builder = new StringBuilder();
            if (collectCloudRationale(activity, builder)) {
                RationaleDialogFragment.newInstance(RATIONALE_TYPE_CALL_RECORDING, builder.toString())
                        .show(activity.getSupportFragmentManager(), "cloud-permisions");
            } else {
                requestCallStoragePermissions(activity);
            }
        }
    }

    /**
     * Appends one paragraph per message to builder and returns true if any permission needs
     * explaining. Granted permissions add nothing, and neither does a denied one the system does
     * not flag for explanation, such as one never asked for. Below API 23 it returns false and
     * leaves builder untouched. A message shared by several permissions is added once, tracked by
     * the three Shown flags; for example, both storage permissions refused yield one storage
     * paragraph.
     */
    private static boolean collectRationaleMessages(Activity activity,
                                                    StringBuilder builder, String... permissions) {
        boolean needsRationale = false;
        boolean callLogShown = false;
        boolean phoneStateShown = false;
        boolean storageShown = false;
        if (DeviceInfo.getSdkVersion() < 23) {
            return false;
        }
        for (String permission : permissions) {
            int hasPermission = ContextCompat.checkSelfPermission(activity,
                    permission);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                // Check if the app has requested these permissions before and
                // the user denied the permission.
                // If the user has denied the permissions previously a dialog
                // will be shown to explain why the permissions are needed.
                boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(
                        activity, permission);
                if (shouldExplain) {

                    // Each permission maps to a local code used only by the next switch. An
                    // unknown permission gets -1, adds no text and leaves needsRationale as it
                    // was.
                    final int state;
                    switch (permission) {
                        case Manifest.permission.READ_PHONE_STATE:
                            state = 4;
                            break;
                        case Manifest.permission.RECORD_AUDIO:
                            state = 7;
                            break;
                        case Manifest.permission.PROCESS_OUTGOING_CALLS:
                            state = 3;
                            break;
                        case Manifest.permission.READ_CALL_LOG:
                            state = 2;
                            break;
                        case Manifest.permission.READ_CONTACTS:
                            state = 5;
                            break;
                        case Manifest.permission.READ_EXTERNAL_STORAGE:
                            state = 0;
                            break;
                        // Same value as Manifest.permission.GET_ACCOUNTS, which
                        // collectCloudRationale passes in.
                        case "android.permission.GET_ACCOUNTS":
                            state = 6;
                            break;
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            state = 1;
                            break;
                        default:
                            state = -1;
                    }

                    // each shared message is appended only once
                    switch (state) {
                        case 4:
                            if (!phoneStateShown) {
                                phoneStateShown = true;
                                builder.append(activity
                                        .getString(R.string.rationale_permission_phone));
                                builder.append("\n");
                                builder.append("\n");
                            }
                            needsRationale = true;
                            break;
                        // Record audio, accounts and contacts each appear at most once in every
                        // array passed in here, so they need no Shown flag.
                        case 7:
                            builder.append(activity
                                    .getString(R.string.rationale_permission_record_audio));
                            builder.append("\n");
                            builder.append("\n");
                            needsRationale = true;
                            break;
                        case 3:
                            // Below API 28, outgoing calls and call log share the phone paragraph
                            // with READ_PHONE_STATE; from 28 on they share the call log paragraph
                            // instead. Example: on API 28 with both refused, one call log
                            // paragraph is added.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                if (!phoneStateShown) {
                                    phoneStateShown = true;
                                    builder.append(activity
                                            .getString(R.string.rationale_permission_phone));
                                    builder.append("\n");
                                    builder.append("\n");
                                }
                            } else {
                                if (!callLogShown) {
                                    callLogShown = true;
                                    builder.append(activity
                                            .getString(R.string.rationale_permission_call_log));
                                    builder.append("\n");
                                    builder.append("\n");
                                }
                            }
                            needsRationale = true;
                            break;
                        case 2:
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                if (!phoneStateShown) {
                                    phoneStateShown = true;
                                    builder.append(activity
                                            .getString(R.string.rationale_permission_phone));
                                    builder.append("\n");
                                    builder.append("\n");
                                }
                            } else {
                                if (!callLogShown) {
                                    callLogShown = true;
                                    builder.append(activity
                                            .getString(R.string.rationale_permission_call_log));
                                    builder.append("\n");
                                    builder.append("\n");
                                }
                            }
                            needsRationale = true;
                            break;
                        case 0:
                        case 1:
                            // Read and write storage share one paragraph.
                            if (!storageShown) {
                                storageShown = true;
                                builder.append(activity
                                        .getString(R.string.rationale_permission_storage));
                                builder.append("\n");
                                builder.append("\n");
                            }
                            needsRationale = true;
                            break;
                        case 6:
                            builder.append(activity
                                    .getString(R.string.rationale_permission_get_accounts));
                            builder.append("\n");
                            builder.append("\n");
                            needsRationale = true;
                            break;
                        case 5:
                            builder.append(activity
                                    .getString(R.string.rationale_permission_contacts));
                            builder.append("\n");
                            builder.append("\n");
                            needsRationale = true;
                            break;
                    }
                }
            }

        }
        return needsRationale;
    }

    /**
     * Always shows the dialog when storage is missing, with the backup text and the same
     * "storage-permisions" tag as requestStoragePermissionsForPlay. Pressing OK leads to
     * requestCloudStoragePermissions.
     */
    public static void requestBackupPermissions(final AppCompatActivity activity) {
        if (!hasStoragePermissions(activity)) {
            // For Marshmallow upwards we request the necessary runtime
            // permissions

                RationaleDialogFragment.newInstance(PermissionUtils.RATIONALE_TYPE_PLAY_BACKUP,
                        activity.getString(R.string.rationale_permission_for_backup))
                        .show(activity.getSupportFragmentManager(), "storage-permisions");
        }
    }

    /**
     * Used by requestRecordingPermissionsWithRationale; it covers the same three permissions that
     * requestCallStoragePermissions asks for.
     */
    private static boolean collectCloudRationale(final Activity mActivity,
                                                 final StringBuilder builder) {
        String[] permissions;

        permissions = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS };

        return collectRationaleMessages(mActivity, builder, permissions);
    }

    /**
     * Used by requestCloudPermissions; it covers the storage pair only.
     */
    private static boolean collectCloudBackupRationale(final Activity mActivity,
                                                       final StringBuilder builder) {
        String[] permissions;

        permissions = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,};

        return collectRationaleMessages(mActivity, builder, permissions);
    }

    /**
     * Built through newInstance, so type and message live in the arguments Bundle and survive
     * recreation; the framework needs the public no-argument constructor to recreate it.
     * setCancelable(false) makes OK the only way out, handing off to
     * PermissionDialogClickListener.
     */
    public static class RationaleDialogFragment extends DialogFragment {
        int type;
        private String message;

        public RationaleDialogFragment() {
            super();

        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // type is set here, so PermissionDialogClickListener sees the right value only once
            // the dialog has been created; the arguments must come from newInstance.
            type = getArguments().getInt("type");
            message = getArguments().getString("msg");
            return new AlertDialog.Builder(getActivity()).setTitle(R.string.permission_request_rationale)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new PermissionDialogClickListener(this))
                    .create();
        }

        public static RationaleDialogFragment newInstance(final int mType, final String msg) {
            final Bundle args = new Bundle();
            args.putInt("type", mType);
            args.putString("msg", msg);
            RationaleDialogFragment frag = new RationaleDialogFragment();
            frag.setCancelable(false);
            frag.setArguments(args);
            return frag;
        }
    }
}
