package com.zalsalor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class Properties {

    public static final String SERVER_INSTANCE_ID = "zalsalor.server.instance.id";
    public static final String SHOULD_REGISTER_MAC_URI_HANDLER = "zalsalor.mac.uri.handler.register";

    public static final String RESOURCE_FILE_PATH_FORMAT = "zalsalor.client.resource.file.path.format";

    public static final String CLIENT_LAUNCH_PARAMETERS = "zalsalor.client.launch.parameters";
    public static final String CLIENT_LAUNCH_PARAMETERS_FILE = "zalsalor.client.launch.parameters.file";

    private static final String RESOURCE_PREFIX = "resource://";
    private static final String RESOURCE_VALUE_TYPE_BASE64_DEFLATED = "base64Deflated";
    static final String ATTACHMENT_PROPERTY_NAME = "zalsalor.attachments";
    private static final String JNLP_EXTRA_PREFIX = "jnlp.";

    private static final Pattern RESOURCE_NAME_PATTERN = Pattern.compile("(?:\\Q" + JNLP_EXTRA_PREFIX + "\\E)?\\Q" + RESOURCE_PREFIX + "\\E(.*)/\\d+");

    public static String getUserProperty(String key) {
        // A plain key takes precedence over its "jnlp."-prefixed form, which is read only when the
        // plain key is absent.
        String value = System.getProperty(key);
        if (value == null)
            value = System.getProperty(JNLP_EXTRA_PREFIX + key);
        return value;
    }

    public static boolean isUserPropertySet(String key) {
        return getUserProperty(key) != null;
    }

    public static Collection<String> getResourceNames() {
        Collection<String> resourceNames = new HashSet<String>();
        for (Object propertyKey : System.getProperties().keySet()) {
            String keyString = propertyKey.toString();
            Matcher resourceNameMatcher = RESOURCE_NAME_PATTERN.matcher(keyString);
            if (resourceNameMatcher.matches())
                resourceNames.add(resourceNameMatcher.group(1));
        }
        // Attachment names join the same set, so a name present in both sources appears once.
        resourceNames.addAll(getAttachmentsFromCombinedAttachmentProperty().keySet());
        return resourceNames;
    }

    public static InputStream openResourceStream(String name) {
        String resourceFilePathFormat = getUserProperty(RESOURCE_FILE_PATH_FORMAT);
        if (resourceFilePathFormat != null) {
            try {
                // Every "{0}" in the format becomes the resource name. A missing file is not an
                // error; lookup continues with the property sources.
                return new FileInputStream(new File(resourceFilePathFormat.replace("{0}", name)));
            } catch (FileNotFoundException ex) {
                // fall back to resource:// or zalsalor.attachments
            }
        }

        String propertyKey = RESOURCE_PREFIX + name;
        StringBuffer resourceValueBuffer = new StringBuffer();
        String resourceValuePart;
        // Chunks are read from index 0 upward and joined in order. The loop stops at the first
        // missing index, so with /0 and /2 but no /1, chunk /2 is ignored.
        for (int i = 0; ((resourceValuePart = getUserProperty(propertyKey + "/" + i)) != null); i++)
            resourceValueBuffer.append(resourceValuePart);
        String base64ResourceValue = resourceValueBuffer.length() > 0 ? resourceValueBuffer.toString() : getUserProperty(propertyKey);

        if (Extensions.isNullOrEmpty(base64ResourceValue))
            base64ResourceValue = getAttachmentsFromCombinedAttachmentProperty().get(name);

        if (!Extensions.isNullOrEmpty(base64ResourceValue)) {
            // The value has the form "type:data". The split limit of 2 keeps any later colons
            // inside the data. Any type other than base64Deflated, or a value without a colon,
            // ends in null.
            String[] resourceValueComponents = base64ResourceValue.split(":", 2);
            if (resourceValueComponents.length == 2) {
                String dataType = resourceValueComponents[0];
                String data = resourceValueComponents[1];

                if (RESOURCE_VALUE_TYPE_BASE64_DEFLATED.equals(dataType))
                    return new InflaterInputStream(new ByteArrayInputStream(Base64.decode(data)), new Inflater(true));
            }
        }

        return null;
    }

    private static Map<String, String> getAttachmentsFromCombinedAttachmentProperty() {
        String allAttachmentsString = getUserProperty(ATTACHMENT_PROPERTY_NAME);
        if (allAttachmentsString == null)
            return Collections.emptyMap();

        Map<String, String> attachments = new HashMap<String, String>();
        // The format is "name,value;name,value". Entries without a comma are dropped, and a
        // repeated name keeps its last value.
        for (String attachmentString : allAttachmentsString.split(";")) {
            String[] attachmentComponents = attachmentString.split(",", 2);
            if (attachmentComponents.length == 2)
                attachments.put(attachmentComponents[0], attachmentComponents[1]);
        }
        return attachments;
    }

}
