/*
 * Models one call recording: file path, phone number, date, duration, a numeric kind that the
 * is-methods and setKind-methods map to categories, sync state and contact details. Display text
 * comes from lazy contact resolution, from date formatting and from splitting the file path. Each
 * kind change uses a fixed table from current kind to new kind. Static helpers look up a contact's
 * numbers and load contact photos; scaled bitmaps are kept in two static maps keyed by dp size and
 * lookup key until clearPhotoCache runs.
 */
package com.prilavio.toolrecordercallcore;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RecordingEntry {
   private int subscriptionId;
  private String label;
  private int callDirection;
  private int recordingId;
  private String callerName;
  private String filePath;
  private String phoneNumber;
  private int index;
  private Date date;
  private int duration;
  private int status;
  private String lookupKey;
  private String photoUri;
  private int kind;
  private String remotePath;
  private String contactKey;
  private int syncState;
  private String note;

	private Context context = null;
	private boolean loaded;
	private String lookupDetails;
	private  long lookupId;
	private String customName;
  
  /**
   * Builds an entry from stored values, including lookup details and id. photoUri stays null,
   * callDirection stays -1 and subscriptionId stays 0 because they are not passed in; note starts
   * empty.
   */
  public RecordingEntry(Context context, int recordingId, String callerName, String filePath, String phoneNumber, long dateMillis, int status, String lookupDetails, long lookupId, int index, int duration, String lookupKey, int kind, String remotePath, String contactKey, int syncState) {
    // These defaults are overwritten below for index, duration and lookupKey; only the fields not
    // passed in keep them.
    this.index = 0;
    this.duration = -1;
    this.label = "";
    this.lookupKey = "";
    this.photoUri = null;
    this.callDirection = -1;
    this.subscriptionId = 0;
    this.context = context;
    this.recordingId = recordingId;
    this.callerName = callerName;
    this.filePath = filePath;
    this.date = new Date(dateMillis);
    this.status = status;
    this.phoneNumber = phoneNumber;
    this.index = index;
    this.duration = duration;
    this.lookupKey = lookupKey;
    this.loaded = false;
    this.kind = kind;
    this.remotePath = remotePath;
    this.contactKey = contactKey;
    this.syncState = syncState;
    this.note = "";
    this.lookupDetails = lookupDetails;
    this.lookupId = lookupId;
    this.syncState = syncState;
  }
  
  /**
   * Builds an entry without a context or database id. recordingId is -1, which equals treats as no
   * id. Status is fixed at 1, so isActive returns true. note is never assigned here, so getNote
   * returns null until setNote is called.
   */
  public RecordingEntry(String callerName, String filePath, String phoneNumber, long dateMillis, int index, int duration, String lookupKey, String photoUri, int kind, String remotePath, String contactKey, int syncState, int callDirection, int subscriptionId) {
    this.index = 0;
    this.duration = -1;
    this.label = "";
    this.lookupKey = "";
    this.photoUri = null;
    this.callDirection = -1;
    this.subscriptionId = 0;
    this.recordingId = -1;
    this.callerName = callerName;
    this.filePath = filePath;
    this.date = new Date(dateMillis);
    this.status = 1;
    this.phoneNumber = phoneNumber;
    this.index = index;
    this.duration = duration;
    this.lookupKey = lookupKey;
    this.photoUri = photoUri;
    this.loaded = false;
    this.kind = kind;
    this.remotePath = remotePath;
    this.contactKey = contactKey;
    this.syncState = syncState;
    this.callDirection = callDirection;
    this.subscriptionId = subscriptionId;
  }
  
  private String getTimestampString() {
    return String.valueOf(this.date.getTime());
  }
  
  /**
   * Appends each byte of the default-charset encoding as hex without padding. For the digit-only
   * timestamp used by getMetadataPath every byte is 0x30–0x39 and gives two digits, e.g. "17" →
   * "3137".
   */
  private String toHex(String value) {
    byte[] bytes = value.getBytes();
    StringBuilder stringBuilder = new StringBuilder();
    for (int i = 0; i < bytes.length; i++)
      stringBuilder.append(Integer.toHexString(bytes[i] & 0xFF)); 
    return stringBuilder.toString();
  }
  
  /**
   * The Name column: the caller name or category stored with the recording.
   */
  public String getName() {
    return this.callerName;
  }
  
  public String getPhoneNumber() {
    return this.phoneNumber;
  }
  
  public int getSubscriptionId() {
    return this.subscriptionId;
  }
  
  public int getCallDirection() {
    return this.callDirection;
  }
  
  public String getNote() {
    return this.note;
  }
  
  public int getStatus() {
    return this.status;
  }
  
  public String getFormattedDuration() {
    return SettingsUtil.formatDuration(this.duration);
  }
  
  /**
   * Date in short style (3 is DateFormat.SHORT) for the default locale, then the time in "kk"
   * hours (1–24) and minutes, joined by two spaces.
   */
  public String getDateTimeText() {
    String str2 = DateFormat.getDateInstance(3, Locale.getDefault()).format(this.date);
    String str1 = (new SimpleDateFormat("kk:mm")).format(Long.valueOf(this.date.getTime()));
    return str2 + "  " + str1;
  }
  
  public boolean isLoaded() {
    return this.loaded;
  }
  
  /**
   * Only syncState 1 counts as synced.
   */
  public boolean isSynced() {
    return (this.syncState == 1);
  }
  
  /**
   * Kinds 2 and 5 are in both this set and the shareable set; kinds 3, 6, 9 and 10 are shareable
   * but not playable.
   */
  public boolean isPlayable() {
    int i = this.kind;
    return (i == 1 || i == 2 || i == 4 || i == 5 || i == 8);
  }
  
  public boolean isShareable() {
    int i = this.kind;
    return (i == 0 || i == 2 || i == 3 || i == 5 || i == 6 || i == 9 || i == 10);
  }
  
  public boolean isTrash() {
    return (this.kind == 3);
  }
  
  public boolean isSpamOrAlert() {
    int i = this.kind;
    return (i == 4 || i == 5);
  }
  
  public boolean isActive() {
    return (this.status == 1);
  }
  
  public boolean isOutgoing() {
    // Only direction 2 counts as outgoing; entries from the first constructor keep -1 and are
    // never outgoing.
    return (this.callDirection == 2);
  }
  
  public void markLoaded() {
    this.loaded = true;
  }
  
  public String formatDisplayTime(Context context, boolean withDate) {
    // Relative text is possible only when this difference comes back as 0 or -1.
    long l = TimeUtil.getDifference(this.date.getTime(), 6);
    // Display width in pixels; a width of 320 or less, unless it is 0, forces absolute formatting.
    int i = ((WindowManager)context.getSystemService("window")).getDefaultDisplay().getWidth();
    // Both language codes are cut to their first two letters, and a code shorter than two becomes
    // empty. With no app locale set, str is "" and a system language of "en" does not match, so
    // the absolute format is used.
    String str = (AppConfig.currentLocale != null) ? AppConfig.currentLocale.getLanguage() : "";
    String str1 = Locale.getDefault().getLanguage();
    if (str.length() >= 2) {
      try {
        str = AppConfig.currentLocale.getLanguage().substring(0, 2);
      } catch (StringIndexOutOfBoundsException e) {
        str = "";
      } 
    } else {
      str = "";
    } 
    if (str1.length() >= 2) {
      try {
        str1 = Locale.getDefault().getLanguage().substring(0, 2);
      } catch (StringIndexOutOfBoundsException e) {
        str1 = "";
      } 
    } else {
      str1 = "";
    } 
    // Relative text only for recent dates on wide screens when the app and system languages match
    if ((0L != l && -1L != l) || (i <= 320 && i != 0) || !str.equals(str1)) {
      // In the absolute form, withDate chooses between short date plus time and the time alone.
      String str2 = withDate ? DateFormat.getDateInstance(3, Locale.getDefault()).format(this.date) : "";
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("kk:mm");
      String str3 = simpleDateFormat.format(Long.valueOf(this.date.getTime()));
      return withDate ? (str2 + "  " + str3) : str3;
    } 
    // Minimum resolution is one minute; past one week (604800000 ms) the platform shows a date
    // instead of relative text.
    return (String)DateUtils.getRelativeDateTimeString(context, this.date.getTime(), 60000L, 604800000L, 0);
  }
  
  /**
   * Passing no cache map skips the cached-name fallback in resolveName.
   */
  public void resolveNameQuietly(Context context) {
    resolveName(context, (Map<String, String>)null);
  }
  
  public void setRecordingId(int recordingId) {
    this.recordingId = recordingId;
  }
  
  public int getIndex() {
    return this.index;
  }
  
  /**
   * remotePath must be non-null and contain a slash. Example: "a/b/c.amr" → "a/b" → "/a/b".
   */
  public String getParentPath() {
    int i = this.remotePath.lastIndexOf("/");
    String str = this.remotePath.substring(0, i);
    return !str.startsWith("/") ? ("/" + str) : str;
  }
  
  /**
   * Compares by recording id when both ids are set, then by equal non-empty contact keys, then by
   * file path. Any exception, such as a null argument or a non-entry object, is logged and falls
   * back to identity equality.
   */
  @Override
  public boolean equals(Object obj) {
    try {
      RecordingEntry recordingEntry = (RecordingEntry)obj;
      if (getRecordingId() != -1 && recordingEntry.getRecordingId() != -1)
        return (getRecordingId() == recordingEntry.getRecordingId());
      if (getContactKey() != null && recordingEntry.getContactKey() != null && 
        getContactKey().length() != 0 && recordingEntry.getContactKey().length() != 0 && 
        getContactKey().equals(recordingEntry.getContactKey()))
        return true; 
      String str1 = getFilePath();
      String str2 = recordingEntry.getFilePath();
      boolean bool = str1.equals(str2);
      if (bool)
        return true; 
      return false;
    } catch (Exception exception) {
      Log.e("RecordingEntry", "Failed to compare ids.", exception);
      return super.equals(obj);
    } 
  }
  
  public int getKind() {
    return this.kind;
  }
  
  public String getContactKey() {
    return this.contactKey;
  }
  
  public void setNote(String note) {
    this.note = note;
  }
  
 
  public void setLabel(String label) {
    this.label = label;
  }
  
  public String getRemotePath() {
    return this.remotePath;
  }
  
  public void setRemotePath(String remotePath) {
    this.remotePath = remotePath;
  }
  
  public void setLookupKey(String lookupKey) {
    this.lookupKey = lookupKey;
  }
  
  public String getLookupKey() {
    return this.lookupKey;
  }
  
  public void setKind(int kind) {
    this.kind = kind;
  }
  
  /**
   * When archived is true: 1→2, 2→2, 4→5, 5→5, 8→2. When false: 0→6, 2→1, 3→6, 5→4, 6→6, 9→9,
   * 10→10. Any other kind is left unchanged.
   */
  public void setKindArchived(boolean archived) {
    if (archived) {
      int i = this.kind;
      if (i == 1) {
        this.kind = 2;
      } else if (i != 2) {
        if (i != 4) {
          if (i != 5) {
            if (i == 8)
              this.kind = 2; 
          } else {
            this.kind = 5;
          } 
        } else {
          this.kind = 5;
        } 
      } else {
        this.kind = 2;
      } 
    } else {
      int i = this.kind;
      if (i != 0) {
        if (i != 2) {
          if (i != 3) {
            if (i != 5) {
              if (i != 6) {
                if (i != 9) {
                  if (i == 10)
                    this.kind = 10; 
                } else {
                  this.kind = 9;
                } 
              } else {
                this.kind = 6;
              } 
            } else {
              this.kind = 4;
            } 
          } else {
            this.kind = 6;
          } 
        } else {
          this.kind = 1;
        } 
      } else {
        this.kind = 6;
      } 
    } 
  }
  
  /**
   * Uses throwaway builders, so the lookup details and id found are discarded and no field
   * changes.
   */
  public String resolveContactName(Context context) {
		return ContactLookup.getContactName(
			context, this.phoneNumber, 
			new StringBuilder(), new StringBuilder());
  }
  
  /**
   * Returns without marking the entry loaded when the number, the context or its resources is
   * null, and returns at once if the entry is already loaded. On success the entry is marked
   * loaded, so later calls do nothing.
   */
  public void resolveName(Context context, Map<String, String> cachedNames) {
    if (this.phoneNumber == null)
      return; 
    if (this.loaded)
      return; 
    if (context == null)
      return; 
    StringBuilder detailsBuilder = new StringBuilder();
    StringBuilder idBuilder = new StringBuilder();
    if (context.getResources() == null)
      return; 
		
		this.customName = ContactLookup.getContactName(
			context, this.phoneNumber, detailsBuilder, idBuilder);
          
		// No contact name: uses the cached name for the number if there is one, otherwise a
		// direction label from index for an empty number, else "". Lookup details and id are reset
		// to "" and -1.
		if (this.customName.length() == 0) {
			if (cachedNames != null && cachedNames.containsKey(this.phoneNumber)) {
				this.customName = cachedNames.get(this.phoneNumber);
			} else {
         if (this.phoneNumber.length() == 0) {
           this.customName = SettingsUtil.getDirectionLabel(context, this.index);
         } else {
           this.customName = "";
         } 
			} 
			
			this.lookupDetails = "";
			this.lookupId = -1L;
		} else {
			this.lookupDetails = detailsBuilder.toString();
      // A found name needs a numeric id in idBuilder. parseLong throws NumberFormatException
      // otherwise, and loaded stays false.
      this.lookupId = Long.parseLong(idBuilder.toString());
		}		
		
		this.loaded = true;
  }
      
  public long getLookupId() {
    return this.lookupId;
  }
  
  public String getLookupDetails() {
    return this.lookupDetails;
  }
  
  public String getDisplayName() {
    // Falls back to the raw phone number when customName is null or empty, e.g. before resolveName
    // has run.
    return (this.customName != null && !this.customName.equals("")) ? this.customName : this.phoneNumber;
  }
  
  public String getFolderName() {
    // Second-to-last path segment: "/sd/calls/x.amr" → "calls". The path needs at least two
    // segments.
    String[] parts = this.filePath.split("/");
    return parts[parts.length - 2];
  }
  
  public Date getDate() {
    return this.date;
  }
  
  public int getDuration() {
    return this.duration;
  }
  
  public String getLabel() {
    return this.label;
  }
  
  public int getSyncState() {
    return this.syncState;
  }
  
  public String getExtension() {
    // Text after the last dot; a path with no dot returns the whole path.
    int i = this.filePath.lastIndexOf('.');
    return this.filePath.substring(i + 1);
  }
  
  public String getFileName() {
    String[] parts = this.filePath.split("/");
    return parts[parts.length - 1];
  }
  
  /**
   * File name with its last extension removed: "/a/rec.1.amr" → "rec.1". A file name without a dot
   * throws, because lastIndexOf gives -1.
   */
  public String getBaseName() {
    String[] parts = this.filePath.split("/");
    String str = parts[parts.length - 1];
    int i = str.lastIndexOf('.');
    return str.substring(0, i);
  }
  
  public String getFilePath() {
    return this.filePath;
  }
  
  public String getFormattedSize() {
    // The size is read from disk on every call; a missing file has length 0 and gives "0Bytes".
    File file = new File(this.filePath);
    long l = file.length();
    return formatFileSize(l);
  }
  
  public int getRecordingId() {
    return this.recordingId;
  }
  
  public String getMimeType() {
    String str = getExtension();
    // Compared to "3gp" ignoring case, so "3GP" → "video/3GP" and "amr" → "audio/amr". The subtype
    // keeps the extension's original case.
    if (str.equalsIgnoreCase("3GP".toLowerCase())) {
      str = "video";
    } else {
      str = "audio";
    } 
    return String.format("%s/%s", new Object[] { str, getExtension() });
  }
  
  public void setLookupId(long lookupId) {
    this.lookupId = lookupId;
  }
  
  public void setStatus(int status) {
    this.status = status;
  }
  
  public void setDisplayName(String name) {
    this.customName = name;
  }
  
  /**
   * Both loadContactPhoto2 overloads load a blurred photo from the blurred cache.
   */
  public static Bitmap loadContactPhoto2(String lookupKey, Context context, int sizeType) {
    return loadContactPhoto(lookupKey, context, sizeType, true, true);
  }
  
  public static Bitmap loadContactPhoto2(String lookupKey, Context context, int sizeType, boolean cache) {
    return loadContactPhoto(lookupKey, context, sizeType, cache, true);
  }
  
  public void setContactKey(String contactKey) {
    this.contactKey = contactKey;
  }
  
  public void setLookupDetails(String details) {
    this.lookupDetails = details;
  }
  
  public String getPhotoUri() {
    return this.photoUri;
  }
  
  /**
   * When saved is true: 0→2, 3→2, 6→7. When false: 1→7, 2→7, 3→0, 4→7, 5→0, 7→6, 8→6. Any other
   * kind is left unchanged.
   */
  public void setKindSaved(boolean saved) {
    if (saved) {
      int i = this.kind;
      if (i != 0) {
        if (i != 3) {
          if (i == 6)
            this.kind = 7; 
        } else {
          this.kind = 2;
        } 
      } else {
        this.kind = 2;
      } 
    } else {
      switch (this.kind) {
        case 1:
          this.kind = 7;
          break;
        case 2:
          this.kind = 7;
          break;
        case 3:
          this.kind = 0;
          break;
        case 4:
          this.kind = 7;
          break;
        case 5:
          this.kind = 0;
          break;
        case 7:
          this.kind = 6;
          break;
        case 8:
          this.kind = 6;
          break;
        default:
          break;
      } 
    } 
  }
  
  /**
   * Copies only the remote path and contact key; all other fields stay as they are.
   */
  public void copyFrom(RecordingEntry other) {
    this.remotePath = other.getRemotePath();
    this.contactKey = other.getContactKey();
  }
  
  public static String getMetadataDir() {
    return "/.metadata";
  }
  
  /**
   * Path is "/.metadata/" plus the hex of the date's millisecond string. A 13-digit timestamp
   * gives 26 hex characters, so entries with the same date share one path.
   */
  public String getMetadataPath() {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append(getMetadataDir());
    stringBuilder.append("/");
    stringBuilder.append(toHex(getTimestampString()));
    return stringBuilder.toString();
  }
  
  /**
   * Last two segments: "/sd/calls/x.amr" → "/calls/x.amr".
   */
  public String getShortPath() {
    String[] parts = this.filePath.split("/");
    return String.format("/%s/%s", new Object[] { parts[parts.length - 2], parts[parts.length - 1] });
  }
  
  /**
   * When spam is true: 0→5, 1→4, 2→5, 6→7. When false: 4→1, 5→2. Any other kind is left unchanged.
   */
  public void setKindSpam(boolean spam) {
    if (spam) {
      switch (this.kind) {
        case 0:
          this.kind = 5;
          break;
        case 1:
          this.kind = 4;
          break;
        case 2:
          this.kind = 5;
          break;
        case 6:
          this.kind = 7;
          break;
        default:
          break;
      } 
    } else {
      int i = this.kind;
      if (i != 4) {
        if (i != 5)
          return; 
        this.kind = 2;
      } else {
        this.kind = 1;
      } 
    } 
  }
  
  /**
   * Full constructor. lookupDetails stays null and lookupId stays 0 until resolveName or the
   * setters fill them.
   */
  public RecordingEntry(Context context, int recordingId, String callerName, String filePath, String phoneNumber, long dateMillis, int status, int index, int duration, String lookupKey, String photoUri, int kind, String remotePath, String contactKey, int syncState, int callDirection, int subscriptionId) {
    this.index = 0;
    this.duration = -1;
    this.label = "";
    this.lookupKey = "";
    this.photoUri = null;
    this.callDirection = -1;
    this.subscriptionId = 0;
    this.context = context;
    this.recordingId = recordingId;
    this.callerName = callerName;
    this.filePath = filePath;
    this.date = new Date(dateMillis);
    this.status = status;
    this.phoneNumber = phoneNumber;
    this.index = index;
    this.duration = duration;
    this.lookupKey = lookupKey;
    this.photoUri = photoUri;
    this.loaded = false;
    this.kind = kind;
    this.remotePath = remotePath;
    this.contactKey = contactKey;
    this.syncState = syncState;
    this.callDirection = callDirection;
    this.subscriptionId = subscriptionId;
    this.note = "";
  }
  
  /**
   * Below 1024 gives whole bytes with no space; below 1 MiB gives truncated KB (1536 → "1KB");
   * below 1 GiB gives MB with up to two decimals (1572864 → "1.5MB"). 1 GiB or more returns "".
   */
  public String formatFileSize(long size) {
    String result;
    StringBuilder stringBuilder;
    int i;
    
		if (size < 1024L) {
			result = String.valueOf(size) + "Bytes"; 
      } else if (size < 1048576L) {
			i = (int)(size / 1024.0D);
			StringBuilder kbBuilder = new StringBuilder();
			kbBuilder.append(String.valueOf(i));
			kbBuilder.append("KB");
			result = kbBuilder.toString();
      } else if (size < 1073741824L) {
			double d = size;
			stringBuilder = new StringBuilder();
			// DecimalFormat uses the default locale, so the decimal separator can be a comma.
			stringBuilder.append(formatDecimal("#.##", d / square(1024)));
			stringBuilder.append("MB");
			result = stringBuilder.toString();
      } else {
			result = "";
		}  
    
    return result;
  }
  
  public String formatDecimal(String pattern, double value)
  {
    DecimalFormat decimalFormat = new DecimalFormat(pattern);
    return decimalFormat.format(value);
  }
  
  public double square(int value)
  {
    return Math.pow(value, 2.0D);
  }
  
  Uri buildPathUri(String path)
  {
    Uri.Builder builder = new Uri.Builder();
    builder.path(path);
    return builder.build();
  }
  
  /**
   * Returns null for a null or empty number. Without contacts permission, or when no contact
   * matches, it returns a list holding just the number; a null cursor gives an empty list.
   * Otherwise it returns the numbers of the first matching contact's lookup key.
   */
  public static ArrayList<String> findContactNumbers(Context context, String number)
  {
    ArrayList result;
    if (number == null) {
      result = null;
    } else if (number.length() == 0) {
      result = null;
    } else if (!PermissionUtils.hasContactsPermission(context)) {
      ArrayList list = new ArrayList();
      list.add(number);
      result = list;
    } else {
      ContentResolver resolver = context.getContentResolver();
      Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
      String[] projection = new String[2];
      projection[0] = "number";
      projection[1] = "lookup";
      Cursor cursor = resolver.query(uri, projection, null, null, null);
      if (cursor == null) {
        result = new ArrayList();
      } else {
        String lookup = "";
        try
        {
          if (cursor.moveToNext())
            lookup = cursor.getString(cursor.getColumnIndexOrThrow("lookup")); 
          if (lookup.isEmpty()) {
            ArrayList list = new ArrayList();
            list.add(number);
            result = list;
          } else {
            result = ContactLookup.getContactNumbers(context, lookup, false);
          } 
        }
        finally
        {
          // The cursor is closed in finally even if the lookup throws.
          cursor.close();
        } 
      } 
    } 
    return result;
  }
  
  public static Bitmap loadContactPhoto(String lookupKey, Context context, int sizeType) {
    return loadContactPhoto(lookupKey, context, sizeType, true);
  }
  
  public static Bitmap loadContactPhoto(String lookupKey, Context context, int sizeType, boolean cache) {
    return loadContactPhoto(lookupKey, context, sizeType, cache, false);
  }
  
  /**
   * Static and shared by every entry: outer key is the size in dp, inner key the lookup key.
   * Entries stay until clearPhotoCache.
   */
  private static Map<Integer, Map<String, Bitmap>> photoCache = new HashMap<Integer, Map<String, Bitmap>>();
  
  private static Map<Integer, Map<String, Bitmap>> blurredPhotoCache = new HashMap<Integer, Map<String, Bitmap>>();
  
  public static void clearPhotoCache() {
    photoCache.clear();
    blurredPhotoCache.clear();
  }
  
  public static Bitmap loadContactPhoto(String lookupKey, Context context, int sizeType, boolean cache, boolean blur) {
    // Size types 0-3 map to dp sizes; any other value is taken as a dp size itself
    int size = sizeType;
    if (size == 0)
      size = 54; 
    if (size == 1)
      size = 68; 
    if (size == 2)
      size = 200; 
    if (size == 3)
      size = 36; 
    // Blurred and plain bitmaps are kept apart, so one key and size can hold both.
    Map<Integer, Map<String, Bitmap>> sizeCache = blur ? blurredPhotoCache : photoCache;
    if (!sizeCache.containsKey(Integer.valueOf(size)))
      sizeCache.put(Integer.valueOf(size), new HashMap<String, Bitmap>()); 
    Map<String, Bitmap> map = sizeCache.get(Integer.valueOf(size));

    // A hit skips the provider. Contacts with no photo are never stored, so each call for them
    // queries again.
    if (map.containsKey(lookupKey)) {
      Bitmap bitmap = map.get(lookupKey);
      return bitmap;
    } 
		
    InputStream inputStream = null;
    try {
      inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey));
      if (inputStream == null)
        return null; 
      Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
      // Unit 1 is dp; the photo is scaled to a px×px square, each axis on its own, so non-square
      // photos are stretched. At density 2, size 54 gives 108 px.
      float px = TypedValue.applyDimension(1, size, context.getResources().getDisplayMetrics());
      float f1 = px / bitmap.getWidth();
      float f2 = px / bitmap.getHeight();
      Matrix matrix = new Matrix();
      matrix.postScale(f1, f2);
      bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if (blur) {
				bitmap = BlurUtils.blur(bitmap, 50);
			} 

      // With cache false the bitmap is returned but not stored.
      if (cache)
        map.put(lookupKey, bitmap); 
      return bitmap;
    } catch (Exception exception) {
      exception.printStackTrace();
      return null;
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    } 
  }
}
