/*
 * Reads a JSON array of rule objects from a local file and sends the surviving key-to-integer
 * settings to the native layer through TApmNativeHelper.postRemoteValue. apply loads the user
 * name, picks a test file or the app-private file, and hands the stream to parseStream, which
 * calls parseRule for each object. parseRule checks gray, openid, SDK, app version, manufacturer,
 * model and OS filters against DeviceInfo, and parseConfig merges each config object into the
 * shared ccValues map by priority. Values are posted only after the whole stream parsed without
 * error.
 */
package com.valneria.apm.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.JsonReader;

import com.valneria.apm.apm.ApmConstants;
import com.valneria.apm.util.DeviceInfo;
import com.valneria.apm.utils.Logger;
import com.valneria.apm.jni.TApmNativeHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * 独立运行模式的CC
 * 从本地文件读取CC配置，并把结果提交给native层
 */

public class StandaloneCcLoader {

    /**
     * Setting name to the winning value and the priority of the rule that set it; filled by
     * parseConfig and read once at the end of apply.
     */
    private HashMap<String, CcValue> ccValues = null;

    /**
     * Compared with the entries of an "openid" rule list; set by loadUserName, so apply must call
     * that before parsing.
     */
    private String userName = null;

    private DeviceInfo deviceInfo = null;

    public StandaloneCcLoader(DeviceInfo info) {
        ccValues = new HashMap<String, CcValue>();
        this.deviceInfo = info;
    }

    /**
     * Math.random is below 1, so the product is below 10000 and the cast truncates it to 0..9999;
     * a gray threshold of 2500 therefore enables a rule for about a quarter of runs, 0 for none
     * and 10000 or more for all.
     */
    private static int randomGrayValue() {
        double value = Math.random(); // 0 to 1
        return (int) (value * 10000);  // 0~10000
    }

    /**
     * Reads one JSON array of integers into a set, so duplicates collapse, and logs what was read;
     * the reader must be positioned at the array's start.
     */
    private static Set<Integer> parseIntArray(JsonReader reader) throws IOException {
        Set<Integer> result = new HashSet<Integer>();
        StringBuffer buffer = new StringBuffer();
        buffer.append("int array: ");
        reader.beginArray();
        while (reader.hasNext()) {
            int value = reader.nextInt();
            buffer.append(value).append("|");
            result.add(value);
        }
        reader.endArray();
        Logger.debug(buffer.toString());
        return result;
    }

    private static Set<String> parseLowerStringArray(JsonReader reader) throws IOException {
        return parseStringArray(reader, true);
    }

    /**
     * parse string array of json
     * @param reader json parser instance
     * @param toLower if is true, every string is converted to lower case
     * @return string set
     * @throws IOException
     */
    private static Set<String> parseStringArray(JsonReader reader, boolean toLower) throws IOException {
        Set<String> result = new HashSet<String>();
        StringBuffer buffer = new StringBuffer();
        buffer.append("str array: ");
        reader.beginArray();
        while (reader.hasNext()) {
            String str = reader.nextString();
            if (toLower) {
                str = str.toLowerCase();
            }
            result.add(str);
            buffer.append(str + "|");
        }
        reader.endArray();
        Logger.debug(buffer.toString());
        return result;
    }

    /**
     * Merges one config object into ccValues: a key already present is replaced only by a strictly
     * higher priority, so equal priority keeps the first rule's value. Example: rule priority 1
     * sets x=5, a later priority 3 rule sets x=9, giving 9; another priority 3 rule with x=2
     * leaves 9. Every value must be an integer or nextInt throws and the whole parse fails.
     */
    private void parseConfig(JsonReader reader, int strategyPriority) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();

            int value = reader.nextInt();
            Logger.debug("cc value: " + key + " " + value);
            CcValue current = ccValues.get(key);
            if (current != null && current.priority < strategyPriority) {
                current.priority = strategyPriority;
                current.value = value;
            } else if (current == null) {
                current = new CcValue(value, strategyPriority);
                ccValues.put(key, current);
            }
        }

        reader.endObject();
    }

    /**
     * Returns true only if the top-level array and each rule object were consumed without an
     * IOException; a failure to close the reader also yields false, because the return in finally
     * replaces the earlier result.
     */
    private boolean parseStream(InputStream stream) {
        JsonReader reader = null;
        try {
            // Lenient mode lets the reader accept JSON that strict parsing would reject.
            reader = new JsonReader(new InputStreamReader(stream, "utf-8"));
            reader.setLenient(true);
        } catch (UnsupportedEncodingException e) {
            Logger.error("utf-8 reader failed " + e.getMessage());
            return false;
        }

        try {
            // The content must be one array of rule objects; anything else makes beginArray throw
            // and the method return false.
            reader.beginArray();   // only one json array
            while (reader.hasNext()) {
                parseRule(reader);
            }
            reader.endArray();
        } catch (IOException e) {
            // Entries merged from earlier rules stay in ccValues, but apply stops on false and
            // never posts them.
            Logger.error("standalone cc, Exception occured: " + e.getMessage());
            return false;
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                return false;
            }
        }

        Logger.verbose("standalone cc parse finished");

        return true;
    }

    /**
     * parse a rule unit of json content
     * @param reader json parser instance
     * @throws IOException
     */
    private void parseRule(JsonReader reader) throws IOException {
        // A rule stays enabled unless a filter key rejects it; keys are handled in document order,
        // so priority must appear before config, otherwise config is merged with the default 0,
        // and a filter placed after config cannot withdraw values already merged.
        reader.beginObject();
        boolean enabled = true;
        int priority = 0;   // default priority if no key
        while (reader.hasNext()) {
            String key = reader.nextName();
            Logger.debug("====cc begin===== " + key);
            if (key.equals("priority")) {
                priority = reader.nextInt();
            } else if (key.equals("gray")) {
                int threshold = reader.nextInt();
                // enabled is true when the random draw is below the threshold; see randomGrayValue
                // for the range.
                enabled = (randomGrayValue() < threshold);
                if (!enabled) {
                    Logger.debug("current strategy disable by gray , current gray: " + threshold);
                    // break happens after the value was consumed, so the reader sits on the next
                    // name and the loop below can skip the remaining pairs.
                    break;
                }
            } else if (key.equals("openid")) {
                Set<String> openids = parseStringArray(reader, false);
                Logger.debug("cc current openid " + userName);
                // An empty list matches everyone; otherwise the stored user name must be an exact,
                // case-sensitive member.
                enabled = openids.isEmpty() || openids.contains(userName);
                if (!enabled) {
                    Logger.debug("current strategy disable by openid");
                    break;
                }
            } else if (key.equals("sdk_version")) {
                Logger.debug("cc sdkVersion begin");
                Set<Integer> sdkVersions = parseIntArray(reader);
                // 821 is this SDK's version code
                enabled = sdkVersions.isEmpty() || sdkVersions.contains(821);
                if (!enabled) {
                    Logger.debug("current strategy disable by sdk version");
                    break;
                }
            } else if (key.startsWith("app_version") && (key.endsWith("_blacklist") || key.endsWith("_whitelist"))) {
                // Example: version name "2.1" with code 30 gives "2.1.30", compared in lower case
                // against lower-cased list entries.
                String appVersion = deviceInfo.appVersionName + "." + deviceInfo.appVersionCode;
                Logger.debug("cc current appVersion " + appVersion);
                Set<String> versions = parseStringArray(reader, true);
                boolean inSet = versions.contains(appVersion.toLowerCase());
                // For a whitelist the device must be in the set, for a blacklist it must not:
                // whitelist and inSet gives !(true^true), true; blacklist and inSet gives
                // !(false^true), false. An empty list always enables the rule.
                enabled = versions.isEmpty() || !(key.endsWith("_whitelist") ^ inSet);
                if (!enabled) {
                    Logger.debug("current strategy disable by app version");
                    break;
                }
            } else if (key.startsWith("manu") && (key.endsWith("_blacklist") || key.endsWith("_whitelist"))) {
                Set<String> manufacturers = parseLowerStringArray(reader);
                String manufacturer = deviceInfo.manufacturer.toLowerCase();
                Logger.debug("cc current manu " + manufacturer);
                boolean inSet = manufacturers.contains(manufacturer);
                // Same whitelist/blacklist rule as for app versions, applied to the lower-cased
                // manufacturer.
                enabled = manufacturers.isEmpty() || !(key.endsWith("_whitelist") ^ inSet);
                if (!enabled) {
                    Logger.debug("current strategy disable by manu");
                    break;
                }
            } else if (key.startsWith("model") && (key.endsWith("_blacklist") || key.endsWith("_whitelist"))) {
                Set<String> models = parseLowerStringArray(reader);
                String model = deviceInfo.model.toLowerCase();
                Logger.debug("cc current model " + model);
                boolean inSet = models.contains(model);
                // Same whitelist/blacklist rule, applied to the lower-cased device model.
                enabled = models.isEmpty() || !(key.endsWith("_whitelist") ^ inSet);
                if (!enabled) {
                    Logger.debug("current strategy disable by model");
                    break;
                }
            } else if (key.startsWith("os_version") && (key.endsWith("_blacklist") || key.endsWith("_whitelist"))) {
                // OS versions are matched as integers, so list entries must be numbers, not
                // strings.
                Set<Integer> osVersions = parseIntArray(reader);
                Logger.debug("cc current model " + deviceInfo.osVersion);
                boolean inSet = osVersions.contains(deviceInfo.osVersion);
                enabled = osVersions.isEmpty() || !(key.endsWith("_whitelist") ^ inSet);
                if (!enabled) {
                    Logger.debug("current strategy disable by os version");
                    break;
                }
            } else if (key.equals("config")) {
                // Merged immediately with the priority read so far.
                parseConfig(reader, priority);
            } else {
                //Unknown, skipping it
                reader.skipValue();
                Logger.warn("skip value : " + key);
            }

            Logger.debug("====cc end ====" + key);
        }

        // Drains the pairs left after a filter broke out of the loop so endObject finds the
        // closing brace; when no break occurred hasNext is already false.
        while (reader.hasNext()) {
            reader.nextName();
            reader.skipValue();
        }
        reader.endObject();
    }

    private void loadUserName(Context context) {
        // When the key is missing the user name becomes "APM_HN"; if no preferences object comes
        // back, userName keeps its previous value.
        SharedPreferences config = context.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
        if (config != null) {
            this.userName = config.getString("apm_user_name", "APM_HN");
        }
    }

    /**
     * Looks in /data/local/tmp first, then in external storage; any exception while resolving
     * external storage is logged and treated as no test file, returning null.
     */
    private File getLocalTestFile() {
        File tmpFile = new File("/data/local/tmp/" + ApmConstants.LOCAL_TEST_CC_FILE);
        if (tmpFile.exists()) {
            Logger.warn("CC Test File Get 1");
            return tmpFile;
        } else {
            try {
                File extDir = Environment.getExternalStorageDirectory();
                if (extDir != null) {
                    File extFile = new File(extDir, ApmConstants.LOCAL_TEST_CC_FILE);
                    if (extFile.exists()) {
                        Logger.warn("CC Test File Get 2");
                        return extFile;
                    }
                }
            } catch (Exception e) {
                Logger.error("getLocalTestFile error: " + e.getMessage());
            }
        }
        return null; // do not test environment
    }

    /**
     * Returns null rather than throwing when the app-private file is absent, which apply treats as
     * nothing to load.
     */
    private FileInputStream openStandaloneFile(Context context) throws FileNotFoundException {
        File file = context.getFileStreamPath("apm_standalone_cc");
        if (file == null || !file.exists()) {
            return null;
        }
        return context.openFileInput("apm_standalone_cc");
    }

    /**
     * Holder for one setting's value and the priority of the rule that set it; parseConfig updates
     * both fields in place.
     */
    static class CcValue {
        private int value = 0;
        private int priority = 0;

        public CcValue(int value, int priority) {
            this.value = value;
            this.priority = priority;
        }
    }

    public void apply(Context context) {
        // Must run first because parseRule's openid filter reads userName.
        loadUserName(context);

        FileInputStream stream = null;
        try {

            // A test file, when present, is used instead of the app-private file.
            File testStandAloneFile = getLocalTestFile();
            if(testStandAloneFile != null){
                stream = new FileInputStream(testStandAloneFile);
                Logger.error("LOCAL TEST CC!!");
            }else{
                stream = openStandaloneFile(context);
            }

            // No file in either location ends the call quietly without posting anything.
            if (stream == null) {
                Logger.warn("standalone cc stream is null");
                return;
            }

            if (!parseStream(stream)) {
                Logger.error("failed to parse standalone cc json");
                return;
            }
        } catch (Exception e) {
            Logger.error("standalone cc, Exception occured: " + e.getMessage());
            return;
        } finally {
            try {
                if (null != stream) {
                    stream.close();
                }
            } catch (Exception e) {
                //ignore
            }
        }

        // Posts each setting once, carrying the value from the highest-priority rule that set it;
        // map order is unspecified.
        for (String key : ccValues.keySet()) {
            CcValue current = ccValues.get(key);
            if (current != null) {
                TApmNativeHelper.postRemoteValue(key, current.value);
                Logger.debug("standalone cc " + key + " " + current.value);
            }
        }
    }
}
