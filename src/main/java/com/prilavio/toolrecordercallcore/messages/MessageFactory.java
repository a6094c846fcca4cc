/*
 * Maps a numeric message type to a configured banner and uses the type as the message's priority,
 * so sorting follows type numbers. Welcome messages go through keepIfVisible, which returns null
 * once their stored show counter hides them. Unknown types also yield null, so callers must check
 * the result. Each welcome message gets a dismiss key, and WelcomeMessage derives from it the
 * counter key it reads and writes.
 */
package com.prilavio.toolrecordercallcore.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.v7.preference.PreferenceManager;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.AppConfig;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.WelcomeHeaderPrefs;

public class MessageFactory {
  private Activity activity = null;
  private Context context;

  public MessageFactory(Activity activity) {
    this.activity = activity;
    this.context = activity;
  }

  /**
   * Returns a new message for the type, or null. For example, type 70 whose counter is already 0
   * yields null, while type 1 always yields an error message.
   */
  public BaseMessage createMessage(int type) {
    BaseMessage message = null;
    // Only type 40 reads from these preferences.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    switch(type) {
      // Warns that both editions are installed: the pro edition names the free one and vice versa,
      // and the link launches the other edition's package. getLaunchIntentForPackage returns null
      // when that package has no launch activity, in which case a null intent is stored.
      case 1:
        ErrorMessage error = new ErrorMessage(
              activity,
              type,
              AppConfig.getEnvironment().isProVersion() ? R.string.disabled_because_free_is_also_installed : R.string.disabled_because_pro_is_also_installed,
              AppConfig.getEnvironment().isProVersion() ? R.string.free_version : R.string.pro_version);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(AppConfig.getEnvironment().isProVersion() ? AppConfig.getEnvironment().getFreePackageName() : AppConfig.getEnvironment().getProPackageName());
        error.setIntent(intent);
        message = error;
        break;

      // Missing-permission banner; unlike type 1, it gets no link action in this method.
      case 5:
        error = new ErrorMessage(
                activity,
                type,
                R.string.permission_missing_for_recording,
                R.string.grant_permissions);
        message = error;
        break;

      case 70: {
        // The empty expand text is non-null, so createView still sets up the expand area, with an
        // empty read-more label.
        WelcomeMessage wmessage = new WelcomeMessage(activity, type, context.getResources().getString(R.string.trash_message), "", "");
        wmessage.setDismissKey(String.format("usr_msg_trash_visible"));
        wmessage.setLevel(0);
        message = keepIfVisible(wmessage);
      } break;

      case 60: {
          WelcomeMessage wmessage = new WelcomeMessage(activity, type,
                  context.getResources().getString(R.string.wifi_calling_message),
                  "",
                  "");
          wmessage.setDismissKey(String.format("usr_msg_wifi_calling_visible"));
          // Level 1 gives the warning color; type 70 uses level 0, the info color.
          wmessage.setLevel(1);
          message = keepIfVisible(wmessage);
      } break;

      case 40: {
          // The stored inbox limit, or "100" if unset, is formatted into both the header text and
          // the expanded text.
          String prefMax = prefs.getString("inbox_max_rec_limit", "100");
          WelcomeMessage wmessage = new WelcomeMessage(
                  activity,
                  type,
                  String.format(context.getResources().getString(R.string.welcome_list_header_inbox_size), prefMax),
                  String.format(context.getResources().getString(R.string.welcome_list_header_expand), prefMax),
                  context.getResources().getString(R.string.read_more)
          );
          wmessage.setDismissKey(String.format("welcom_header%d", WelcomeHeaderPrefs.HEADER_ONE));

          message = keepIfVisible(wmessage);
      } break;

      case 30: {
        // Created already marked dismissed, and not passed through keepIfVisible because it is not
        // a WelcomeMessage.
        message = new MultiselectMessage(activity, type);
        message.setDismissed(true);
      } break;

        case 50: {
          WelcomeMessage bluetoothMessage = new WelcomeMessage(
                  activity,
                  type,
                  context.getResources().getString(R.string.welcome_list_header_bluetooth),
                  context.getResources().getString(R.string.welcome_list_header_expand_bluetooth),
                  context.getResources().getString(R.string.read_more)
          );
          bluetoothMessage.setDismissKey(String.format("bluetooth_message_flag"));
          message = keepIfVisible(bluetoothMessage);
        } break;

        case 8: {
          WelcomeMessage externalLinkMessage = new WelcomeMessage(
                  activity,
                  type,
                  context.getResources().getString(R.string.why_callers_not_identified),
                  context.getResources().getString(R.string.policy_changes_txt),
                  context.getResources().getString(R.string.read_more)
          );
          // Setting a link resource makes createView attach HtmlLinkListener, because no expand
          // intent is set.
          externalLinkMessage.setLinkResId(R.string.more_info_link);
          externalLinkMessage.setDismissKey(String.format("welcom_header%d", WelcomeHeaderPrefs.HEADER_THREE));
          message = keepIfVisible(externalLinkMessage);
          // keepIfVisible may return null, so sticky is set only on a message that was kept.
          if (message != null) {
            message.setSticky(true);
          }
        } break;

        case 10: {
          WelcomeMessage batOptMsgSony = new WelcomeMessage(
                  activity,
                  type,
                  context.getResources().getString(R.string.bat_optimization_msg_short),
                  context.getResources().getString(R.string.bat_optimization_summary),
                  context.getResources().getString(R.string.how_to_fix)

            );
          batOptMsgSony.setLevel(1);
          // Types 10 and 20 share this dismiss key and therefore one counter, so showings of
          // either add up and dismissing one hides both.
          batOptMsgSony.setDismissKey("bat-optimization-message-visible");
          // The expand link runs a copy of the intent from
          // SettingsUtil.createMainPreferencesIntent, labelled with running_settings.
          batOptMsgSony.setExpandAction(R.string.running_settings, new Intent(SettingsUtil.createMainPreferencesIntent(context)));
          message = keepIfVisible(batOptMsgSony);
        } break;

        case 20: {
          WelcomeMessage batOptMsgHuawei = new WelcomeMessage(
                  activity,
                  type,
                  context.getResources().getString(R.string.bat_optimization_msg_short),
                  context.getResources().getString(R.string.bat_optimization_msg_huawei),
                  context.getResources().getString(R.string.read_more)
          );
          batOptMsgHuawei.setLevel(1);
          batOptMsgHuawei.setDismissKey("bat-optimization-message-visible");
          // Here the expand link opens the system Settings screen.
          batOptMsgHuawei.setExpandAction(R.string.bat_optimization_msg_settings_link, new Intent(Settings.ACTION_SETTINGS));
          message = keepIfVisible(batOptMsgHuawei);
        } break;

      // Any other type leaves message null.
      default:
    }
    return message;
  }

  /**
   * Keeps the message only while shouldShow finds its counter between 1 and maxShows.
   */
  private BaseMessage keepIfVisible(WelcomeMessage message) {
    return message.shouldShow() ? message : null;
  }
}
