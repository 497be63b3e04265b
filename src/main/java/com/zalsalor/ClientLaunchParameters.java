package com.zalsalor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.UUID;

public class ClientLaunchParameters 
{
    public ClientLaunchParameters()
    {
    }

    @Order(13)
    @GenericMessageProperty(typeArgument = ClientLaunchAttribute.class)
    public EnumSet<ClientLaunchAttribute> attributes = EnumSet.noneOf(ClientLaunchAttribute.class);
    @Order(4)
    public Integer port;
    @Order(6)
    public ByteArraySegment encryptionKey;
    @Order(7)
    public ByteArraySegment accessToken;
    @Order(1)
    public SessionType sessionType;
    @Order(5)
    public UUID sessionID;
    @Order(3)
    public String host;
    @Order(8)
    public String participantName;
    @Order(9)
    public String sessionTitle;
    @Order(10)
    public String nameCallbackFormat;
    @Order(11)
    public String[] customPropertyValueCallbackFormats;
    @Order(2)
    public ProcessType processType;
    @Order(0)
    public String originalQueryString;
    @Order(12)
    public String logonSessionID;

    public enum ClientLaunchAttribute
    {
        SuspendedInput;
    }

    public static void copyFromParameters(ClientLaunchParameters clp, HashMap<String, ArrayList<String>> parameters)
    {
        Extensions.assertArgumentNonNull(clp);
        Extensions.assertArgumentNonNull(parameters);

        String sessionTypeString = Extensions.getSingleValue(parameters, "e");
        String processTypeString = Extensions.getSingleValue(parameters, "y");
        String portString = Extensions.getSingleValue(parameters, "p");
        String sessionIDString = Extensions.getSingleValue(parameters, "s");
        String encryptionKeyString = Extensions.getSingleValue(parameters, "k");
        String accessTokenString = Extensions.getSingleValue(parameters, "n");
        ArrayList<String> attributeStrings = parameters.get("a");

        // A missing or empty value falls back to a default. A present but unparseable value
        // throws, from valueOf, parseInt or UUID.fromString.
        clp.sessionType = Extensions.isNullOrEmpty(sessionTypeString) ? SessionType.Support : SessionType.valueOf(sessionTypeString);
        clp.processType = Extensions.isNullOrEmpty(processTypeString) ? ProcessType.Unknown : ProcessType.valueOf(processTypeString);
        clp.host = Extensions.getSingleValue(parameters, "h");
        clp.port = Extensions.isNullOrEmpty(portString) ? 0 : Integer.parseInt(portString);
        clp.sessionID = Extensions.isNullOrEmpty(sessionIDString) ? null : UUID.fromString(sessionIDString);
        clp.encryptionKey = Extensions.isNullOrEmpty(encryptionKeyString) ? null : Extensions.convertFromBase64StringFlexible(encryptionKeyString);
        clp.accessToken = Extensions.isNullOrEmpty(accessTokenString) ? null : Extensions.convertFromBase64StringFlexible(accessTokenString);
        clp.participantName = Extensions.getSingleValue(parameters, "r");
        clp.sessionTitle = Extensions.getSingleValue(parameters, "i");
        clp.nameCallbackFormat = Extensions.getSingleValue(parameters, "t");

        ArrayList<String> customPropertyValueCallbackFormats = parameters.get("c");
        // An absent "c" gives an empty array, never null.
        clp.customPropertyValueCallbackFormats = customPropertyValueCallbackFormats == null ? new String[0] : customPropertyValueCallbackFormats.toArray(new String[customPropertyValueCallbackFormats.size()]);
        clp.attributes = attributeStrings == null ? EnumSet.noneOf(ClientLaunchAttribute.class) : Extensions.tryParseEnums(ClientLaunchAttribute.class, attributeStrings);
        String logonSessionIDString = Extensions.getSingleValue(parameters, "l");
        // An empty logon session ID is stored as null.
        clp.logonSessionID = Extensions.isNullOrEmpty(logonSessionIDString) ? null : logonSessionIDString;
    }

    public static ClientLaunchParameters fromQueryString(String queryString)
    {
        HashMap<String, ArrayList<String>> parameters = Extensions.decodeQueryString(queryString);
        ClientLaunchParameters clp = new ClientLaunchParameters();
        clp.originalQueryString = queryString;
        ClientLaunchParameters.copyFromParameters(clp, parameters);
        return clp;
    }

    public static ClientLaunchParameters fromUrl(String urlHost, int urlPort, String urlRawPath)
    {
        ClientLaunchParameters clientLaunchParameters = new ClientLaunchParameters();
        clientLaunchParameters.host = urlHost;
        clientLaunchParameters.port = urlPort;

        // The raw path starts with "/", so element 0 is empty and segments start at index 1.
        // String.split drops trailing empty strings, so empty trailing segments do not count
        // toward the length checks below.
        String[] pathParts = urlRawPath.split("/");

        // Indexes 1 and 2 are read without a length check, so the path needs at least two segments
        // after the leading slash.
        if (!Extensions.isNullOrEmpty(pathParts[1]))
            clientLaunchParameters.sessionID = UUID.fromString(Extensions.urlDecode(pathParts[1]));

        if (!Extensions.isNullOrEmpty(pathParts[2]))
            clientLaunchParameters.encryptionKey = Extensions.convertFromBase64StringFlexible(Extensions.urlDecode(pathParts[2]));

        if (pathParts.length > 3 && !Extensions.isNullOrEmpty(pathParts[3]))
            clientLaunchParameters.accessToken = Extensions.convertFromBase64StringFlexible(Extensions.urlDecode(pathParts[3]));

        if (pathParts.length > 4)
            clientLaunchParameters.participantName = Extensions.urlDecode(pathParts[4]);

        if (pathParts.length > 5 && !Extensions.isNullOrEmpty(pathParts[5]))
            clientLaunchParameters.sessionType = SessionType.valueOf(Extensions.urlDecode(pathParts[5]));

        if (pathParts.length > 6)
            clientLaunchParameters.sessionTitle = Extensions.urlDecode(pathParts[6]);

        if (pathParts.length > 7)
            clientLaunchParameters.attributes = Extensions.tryParseEnums(ClientLaunchAttribute.class, Extensions.urlDecode(pathParts[7]));

        if (pathParts.length > 8)
            clientLaunchParameters.logonSessionID = Extensions.urlDecode(pathParts[8]);

        // The process type is derived, not read: a non-empty access token means Host, otherwise
        // Guest.
        clientLaunchParameters.processType = clientLaunchParameters.accessToken != null && clientLaunchParameters.accessToken.count != 0 ? ProcessType.Host : ProcessType.Guest;
        return clientLaunchParameters;
    }

    public String toQueryString()
    {
        StringBuilder query = new StringBuilder();

        appendQueryParameter(query, "e", sessionType == null ? null : sessionType.name());
        // Unknown process type and port 0 are left out, so a round trip through copyFromParameters
        // restores them as the same defaults.
        appendQueryParameter(query, "y", processType == null || processType == ProcessType.Unknown ? null : processType.name());
        appendQueryParameter(query, "h", host);
        appendQueryParameter(query, "p", port != null && port != 0 ? port.toString() : null);
        appendQueryParameter(query, "s", sessionID == null ? null : sessionID.toString());
        appendQueryParameter(query, "k", encryptionKey == null || encryptionKey.count == 0 ? null : Base64.encode(encryptionKey.toArray()));
        appendQueryParameter(query, "n", accessToken == null || accessToken.count == 0 ? null : Base64.encode(accessToken.toArray()));
        appendQueryParameter(query, "r", participantName);
        appendQueryParameter(query, "l", logonSessionID);
        appendQueryParameter(query, "i", sessionTitle);
        appendQueryParameter(query, "t", nameCallbackFormat);

        if (attributes != null && !attributes.isEmpty())
        {
            StringBuilder attributesValue = new StringBuilder();

            for (ClientLaunchAttribute attribute : attributes)
            {
                // Attributes are joined with ", " into a single "a" value.
                if (attributesValue.length() != 0)
                    attributesValue.append(", ");

                attributesValue.append(attribute.name());
            }

            appendQueryParameter(query, "a", attributesValue.toString());
        }

        if (customPropertyValueCallbackFormats != null)
        {
            for (String customPropertyValueCallbackFormat : customPropertyValueCallbackFormats)
                appendQueryParameter(query, "c", customPropertyValueCallbackFormat == null ? "" : customPropertyValueCallbackFormat);
        }

        // Returns "" when nothing was written, otherwise the query with a leading "?".
        return query.length() == 0 ? "" : "?" + query.toString();
    }

    private static void appendQueryParameter(StringBuilder query, String name, String value)
    {
        // Only null skips a parameter; an empty string is still written as "name=".
        if (value == null)
            return;

        if (query.length() != 0)
            query.append('&');

        query.append(Extensions.urlEncode(name));
        query.append('=');
        query.append(Extensions.urlEncode(value));
    }

    /**
     * The path segments follow the indexes fromUrl reads: 1 session ID, 2 key, 3 token, 4
     * participant, 5 session type, 6 title. Attributes and logon session ID are not written.
     */
    public String toUrlString(String scheme)
    {
        return String.format(
            "%s://%s:%s/%s/%s/%s/%s/%s/%s",
            scheme,
            host,
            port,
            sessionID == null ? "" : sessionID,
            encryptionKey == null ? "" : Extensions.urlEncode(Base64.encode(encryptionKey.toArray())),
            accessToken == null ? "" : Extensions.urlEncode(Base64.encode(accessToken.toArray())),
            Extensions.isNullOrEmpty(participantName) ? "" : Extensions.urlEncode(participantName),
            sessionType == null ? "" : sessionType,
            Extensions.isNullOrEmpty(sessionTitle) ? "" : Extensions.urlEncode(sessionTitle));
    }

    public String toString()
    {
        return sessionID != null ? sessionID.toString() : host;
    }

    public static class ClientLaunchParametersConstraint extends ClientLaunchParameters
    {
        public SessionType sessionTypeConstraint;
        public EnumSet<ClientLaunchParameters.ClientLaunchAttribute> attributesConstraint; // May be null.

        public static void copyFromParameters(ClientLaunchParameters.ClientLaunchParametersConstraint constraint, HashMap<String, ArrayList<String>> parameters)
        {
            ClientLaunchParameters.copyFromParameters(constraint, parameters);

            // The base copy has already turned a missing "e" into Support, so a separate nullable
            // field is kept where null means any session type is accepted.
            String sessionTypeString = Extensions.getSingleValue(parameters, "e");
            constraint.sessionTypeConstraint = Extensions.isNullOrEmpty(sessionTypeString) ? null : SessionType.valueOf(sessionTypeString);

            ArrayList<String> attributeStrings = parameters.get("a");
            // Null here means any attributes are accepted, whereas the base copy turns a missing
            // "a" into an empty set.
            constraint.attributesConstraint = attributeStrings == null ? null : Extensions.tryParseEnums(ClientLaunchParameters.ClientLaunchAttribute.class, attributeStrings);
        }

        public static ClientLaunchParameters.ClientLaunchParametersConstraint constraintFromQueryString(String queryString)
        {
            // Returns null for a null or empty query string instead of a constraint.
            if (Extensions.isNullOrEmpty(queryString))
                return null;

            HashMap<String, ArrayList<String>> parameters = Extensions.decodeQueryString(queryString);
            ClientLaunchParameters.ClientLaunchParametersConstraint constraint = new ClientLaunchParameters.ClientLaunchParametersConstraint();
            // The original text is kept alongside the parsed fields.
            constraint.originalQueryString = queryString;
            ClientLaunchParametersConstraint.copyFromParameters(constraint, parameters);

            return constraint;
        }

        /**
         * Each unset constraint field (null, port 0 or processType Unknown) matches anything;
         * every set field must match exactly.
         */
        public boolean matches(ClientLaunchParameters testClientLaunchParameters)
        {
            if (sessionTypeConstraint != null && testClientLaunchParameters.sessionType != sessionTypeConstraint)
                return false;
            if (processType != ProcessType.Unknown && testClientLaunchParameters.processType != processType)
                return false;
            if (host != null && !Extensions.equals(testClientLaunchParameters.host, host))
                return false;
            // Port is 0 rather than null when absent if the constraint came from
            // constraintFromQueryString, since copyFromParameters sets it.
            if (port != 0 && !Extensions.equals(testClientLaunchParameters.port, port))
                return false;
            if (sessionID != null && !Extensions.equals(testClientLaunchParameters.sessionID, sessionID))
                return false;
            // Keys and tokens are compared in constant time, so how long the check takes does not
            // reveal how many leading bytes matched.
            if (encryptionKey != null && !Extensions.equalsConstantTime(testClientLaunchParameters.encryptionKey, encryptionKey))
                return false;
            if (accessToken != null && !Extensions.equalsConstantTime(testClientLaunchParameters.accessToken, accessToken))
                return false;
            if (participantName != null && !Extensions.equals(testClientLaunchParameters.participantName, participantName))
                return false;
            if (logonSessionID != null && !Extensions.equals(testClientLaunchParameters.logonSessionID, logonSessionID))
                return false;
            if (sessionTitle != null && !Extensions.equals(testClientLaunchParameters.sessionTitle, sessionTitle))
                return false;
            if (nameCallbackFormat != null && !Extensions.equals(testClientLaunchParameters.nameCallbackFormat, nameCallbackFormat))
                return false;
            // Exact set equality, not a subset test: the tested parameters must carry exactly
            // these attributes.
            if (attributesConstraint != null && !attributesConstraint.equals(testClientLaunchParameters.attributes))
                return false;

            return true;
        }
    }
}
