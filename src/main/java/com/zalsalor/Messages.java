package com.zalsalor;

import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.Properties;
import java.util.UUID;

public final class Messages {
    /**
     * Private because only the nested types are meant to be used; the holder itself is never
     * instantiated.
     */
    private Messages() {
    }

    /**
     * Common base type for the handshake messages. It declares no fields of its own.
     */
    public static abstract class HandshakeMessage {
    }

    public static class HelloMessage extends HandshakeMessage {
        public ByteArraySegment random;
    }

    @Message(97)
    public static class ClientHelloMessage1 extends HelloMessage {
        @Order(0)
        public String hostName;
        @Order(1)
        public ClientType clientType;
        @Order(2)
        public Version clientVersion;
        @Order(3)
        public ByteArraySegment encryptedSecretKey;
    }

    @Message(115)
    public static class ClientHelloMessage2 extends ClientHelloMessage1 {
        @Order(0)
        public ByteArraySegment routerOverriddenNetworkAddress;
        @Order(1)
        public ByteArraySegment clientMachineCookie;
    }

    @Message(-121)
    public static class ClientHelloMessage3 extends ClientHelloMessage2 {
        public Integer protocolVersion;
    }

    /**
     * Adds no fields to HelloMessage; only its code tells it apart from the client hellos.
     */
    @Message(98)
    public static class ServerHelloMessage extends HelloMessage {
    }

    @Message(85)
    public static class RequestGuestInfoMessage extends HandshakeMessage {
        @Order(0)
        public ByteArraySegment currentScreenshotContentHash;
        @Order(1)
        public Integer screenshotMaxScalePercent;
        @Order(2)
        public Integer screenshotMaxPixelCount;
    }

    /**
     * Adds no fields; only its code distinguishes it from RequestGuestInfoMessage.
     */
    @Message(-123)
    public static class RequestGuestInfoMessage2 extends RequestGuestInfoMessage {
    }

    @Message(2)
    public static class SessionKeyInvalidMessage extends HandshakeMessage {
    }

    @Message(-100)
    public static class AccessGuestValidationTokenInvalidMessage extends HandshakeMessage {
    }

    /**
     * First of the session info versions. Old6 and Old7 extend it and chain their equals and
     * hashCode to it. Old8 does not extend any of them.
     */
    @Message(122)
    public static class SessionInfoMessageOld5 extends HandshakeMessage {
        @Order(0)
        public AnnotationMode annotationMode;
        @Order(1)
        public Integer screenCodecID;
        @Order(2)
        public Integer alternateScreenCodecID;
        @Order(3)
        public UUID currentConnectionID;
        /**
         * Starts empty rather than null, so a freshly built message already has a usable array.
         */
        @Order(4)
        public SessionConnectionInfo[] connections = new SessionConnectionInfo[0];
        @Order(5)
        public String title;
        @Order(6)
        public ScreenQualityLevel screenQualityLevel;
        @Order(7)
        public SoundCaptureMode soundCaptureMode;
        @Order(8)
        @GenericMessageProperty(typeArgument = SessionInfoAttribute.class)
        public EnumSet<SessionInfoAttribute> attributes = EnumSet.noneOf(SessionInfoAttribute.class);

        /**
         * Scalar fields go through Extensions.equals, and connections is compared element by
         * element and in order through SessionConnectionInfo.equals.
         */
        @Override
        public boolean equals(Object obj) {
            var other = Extensions.as(obj, SessionInfoMessageOld5.class);

            return other != null && Extensions.equals(other.screenQualityLevel, this.screenQualityLevel)
                    && Extensions.equals(other.soundCaptureMode, this.soundCaptureMode)
                    && Extensions.equals(other.attributes, this.attributes) && Extensions.equals(other.title, this.title)
                    && Extensions.equals(other.screenCodecID, this.screenCodecID)
                    && Extensions.equals(other.alternateScreenCodecID, this.alternateScreenCodecID)
                    && Extensions.equals(other.currentConnectionID, this.currentConnectionID)
                    && Extensions.equals(other.annotationMode, this.annotationMode)
                    && Arrays.equals(this.connections, other.connections);
        }

        /**
         * connections is folded element by element; the Object[] cast passes the elements as the
         * varargs. The hash then follows the array contents, matching the Arrays.equals check in
         * equals.
         */
        @Override
        public int hashCode() {
            // Folds the connections array into one nested hash first, so it sits as a single
            // component next to the scalar fields. Keep the field list in step with equals.
            return Extensions.getCombinedHashCode(0, this.screenQualityLevel, this.soundCaptureMode, this.attributes,
                    this.title, this.screenCodecID, this.alternateScreenCodecID, this.currentConnectionID,
                    this.annotationMode,
                    Extensions.getCombinedHashCode(0, (Object[])this.connections));
        }
    }

    /**
     * Adds the logon session fields. equals requires the parent fields to match as well.
     */
    @Message(-125)
    public static class SessionInfoMessageOld6 extends SessionInfoMessageOld5 {
        @Order(0)
        public String currentLogonSessionID;
        @Order(1)
        public String userSelectedLogonSessionID;
        @Order(2)
        public LogonSessionInfo[] selectableLogonSessions = new LogonSessionInfo[0];

        @Override
        public boolean equals(Object obj) {
            var other = Extensions.as(obj, SessionInfoMessageOld6.class);

            return other != null && super.equals(obj)
                    && Extensions.equals(other.currentLogonSessionID, this.currentLogonSessionID)
                    && Extensions.equals(other.userSelectedLogonSessionID, this.userSelectedLogonSessionID)
                    && Arrays.equals(other.selectableLogonSessions, this.selectableLogonSessions);
        }

        @Override
        public int hashCode() {
            // Seeds with the parent hash, so the fields added here extend the parent's
            // contribution rather than replace it.
            return Extensions.getCombinedHashCode(super.hashCode(), this.currentLogonSessionID,
                    this.userSelectedLogonSessionID,
                    Extensions.getCombinedHashCode(0, (Object[])this.selectableLogonSessions));
        }
    }

    @Message(-120)
    public static class SessionInfoMessageOld7 extends SessionInfoMessageOld6 {
        public CoreRect viewportBounds;

        @Override
        public boolean equals(Object obj) {
            var other = Extensions.as(obj, SessionInfoMessageOld7.class);

            return other != null && super.equals(obj) && Extensions.equals(other.viewportBounds, this.viewportBounds);
        }

        @Override
        public int hashCode() {
            return Extensions.getCombinedHashCode(super.hashCode(), this.viewportBounds);
        }
    }

    @Message(-102)
    public static class SessionInfoMessageOld8 extends HandshakeMessage {

        /**
         * Both codec IDs default to 0 rather than null, so ScreenCodecID.getScreenCodecIDs can
         * unbox them on a freshly built instance. For (0, 0) that method returns only
         * Grayscale_DeflateDefault_ZlibWrapper, because an alternate of 0 counts as no alternate.
         */
        public SessionInfoMessageOld8() {
            this.screenCodecID = 0;
            this.alternateScreenCodecID = 0;
        }

        @Order(0)
        public AnnotationMode annotationMode;
        @Order(1)
        public Integer screenCodecID;
        @Order(2)
        public Integer alternateScreenCodecID;
        @Order(3)
        public UUID currentConnectionID;
        @Order(4)
        public SessionConnectionInfo[] connections = new SessionConnectionInfo[0];
        @Order(5)
        public String title;
        @Order(6)
        public ScreenQualityLevel screenQualityLevel;
        @Order(7)
        public SoundCaptureMode soundCaptureMode;
        @Order(8)
        @GenericMessageProperty(typeArgument = SessionInfoAttribute.class)
        public EnumSet<SessionInfoAttribute> attributes = EnumSet.noneOf(SessionInfoAttribute.class);
        @Order(9)
        public String currentLogonSessionID;
        @Order(10)
        public LogonSessionInfo2[] logonSessions = new LogonSessionInfo2[0];
        @Order(11)
        public CoreRect viewportBounds;

        @Override
        public boolean equals(Object obj) {
            var other = Extensions.as(obj, SessionInfoMessageOld8.class);

            return other != null && Extensions.equals(other.annotationMode, this.annotationMode)
                    && Extensions.equals(other.screenCodecID, this.screenCodecID)
                    && Extensions.equals(other.alternateScreenCodecID, this.alternateScreenCodecID)
                    && Extensions.equals(other.currentConnectionID, this.currentConnectionID)
                    && Extensions.equals(other.title, this.title)
                    && Extensions.equals(other.screenQualityLevel, this.screenQualityLevel)
                    && Extensions.equals(other.soundCaptureMode, this.soundCaptureMode)
                    && Extensions.equals(other.attributes, this.attributes)
                    && Extensions.equals(other.currentLogonSessionID, this.currentLogonSessionID)
                    && Extensions.equals(other.viewportBounds, this.viewportBounds)
                    && Arrays.equals(other.connections, this.connections)
                    && Arrays.equals(other.logonSessions, this.logonSessions);
        }

        @Override
        public int hashCode() {
            return Extensions.getCombinedHashCode(0, this.annotationMode, this.screenCodecID,
                    this.alternateScreenCodecID, this.currentConnectionID, this.title, this.screenQualityLevel,
                    this.soundCaptureMode,
                    this.attributes, this.currentLogonSessionID, this.viewportBounds,
                    Extensions.getCombinedHashCode(0, (Object[])this.connections),
                    Extensions.getCombinedHashCode(0, (Object[])this.logonSessions));
        }
    }

    @Message(-98)
    public static class SessionInfoMessageOld9 extends SessionInfoMessageOld8 {
        public SharePrinterMode sharePrinterMode;

        @Override
        public boolean equals(Object obj) {
            var other = Extensions.as(obj, SessionInfoMessageOld9.class);

            return other != null && super.equals(obj) && Extensions.equals(other.sharePrinterMode, this.sharePrinterMode);
        }

        @Override
        public int hashCode() {
            // Folds super.hashCode() in as a value with seed 0, where the other subclasses pass
            // the parent hash as the seed. Either way the parent hash is part of the result.
            return Extensions.getCombinedHashCode(0, super.hashCode(), this.sharePrinterMode);
        }
    }

    @Message(-88)
    public static class SessionInfoMessage extends SessionInfoMessageOld9 {
        /**
         * Defaults to an empty array, so a fresh instance has no requests rather than null.
         */
        public SessionRequest[] requests = new SessionRequest[0];

        @Override
        public boolean equals(Object obj) {
            var other = Extensions.as(obj, SessionInfoMessage.class);

            return other != null && super.equals(obj) && Arrays.equals(other.requests, this.requests);
        }

        @Override
        public int hashCode() {
            // requests is folded element by element, matching the Arrays.equals check in equals.
            return Extensions.getCombinedHashCode(super.hashCode(), Extensions.getCombinedHashCode(0, (Object[])this.requests));
        }
    }

    public enum SharePrinterMode {
        None,
        DefaultOnly,
        All
    }

    /**
     * No constant carries an explicit value, so each is identified only by its name and position.
     * Inserting or reordering constants changes their ordinals and the iteration order of every
     * EnumSet that holds them.
     */
    public enum SessionInfoAttribute {
        MONITOR_BLANKED,
        INPUT_BLOCKED,
        WAKE_LOCK_ACQUIRED,
        STORED_CREDENTIALS_AVAILABLE,
        LOGIN_CREDENTIALS_ENTRY_AVAILABLE,
        CAPTURING_ENCOUNTERED_ERROR,
        SEND_SYSTEM_KEY_CODE_AVAILABLE,
        REMOTE_PRINTING_ACTIVATED,
        CONSENT_REQUIRED,
        SHARE_CLIPBOARD,
        CAN_BE_ELEVATED
    }

    /**
     * Unlike the session-level attributes, this attributes set has no default, so it is null on a
     * fresh instance until assigned.
     */
    public static class SessionConnectionInfo {
        @Order(0)
        public UUID connectionID;
        @Order(1)
        public ProcessType processType;
        @Order(2)
        public String participantName;
        @Order(3)
        @GenericMessageProperty(typeArgument = SessionConnectionInfoAttribute.class)
        public EnumSet<SessionConnectionInfoAttribute> attributes;
        @Order(4)
        public Integer color;

        /**
         * Covers all five fields, the same ones hashCode uses. Keep the two lists identical when
         * fields change.
         */
        @Override
        public boolean equals(Object obj) {
            var other = Extensions.as(obj, SessionConnectionInfo.class);

            return other != null && Extensions.equals(other.connectionID, this.connectionID)
                    && Extensions.equals(other.processType, this.processType)
                    && Extensions.equals(other.participantName, this.participantName)
                    && Extensions.equals(other.attributes, this.attributes) && Extensions.equals(other.color,
                    this.color);
        }

        @Override
        public int hashCode() {
            return Extensions.getCombinedHashCode(0, this.connectionID, this.processType, this.participantName,
                    this.attributes,
                    this.color);
        }
    }

    public enum ClientType {
        UNKNOWN,
        DOT_NET_WIN_FORMS,
        JAVA_SWING,
        JAVA_ANDROID,
        MONO_TOUCH_IOS,
        WINDOWS_APP,
        MAC_APP,
        LINUX_APP
    }

    /**
     * Each codec has an explicit int value. These values travel in Integer fields such as
     * screenCodecID and ScreenRegionStartMessage.codecID and are mapped back with fromInt. Unlike
     * SoundCaptureMode, this enum does not implement CustomIntValuedEnum and exposes getValue
     * rather than getIntValue.
     */
    public enum ScreenCodecID {
        Unknown(-1),
        Grayscale_DeflateDefault_ZlibWrapper(0),
        TrueColor_DeflateDefault_ZlibWrapper_RowPrefix(1),
        TrueColorEx_DeflateDefault(2),
        WebColor_DeflateDefault(3),
        Grayscale_DeflateDefault(4),
        TrueColorEx_Lzma(5),
        WebColor_Lzma(6),
        Grayscale_Lzma(7),
        TrueColor_DeflateDefault(8),
        TrueColor_Lzma(9),
        TrueColorEx_Raw(10),
        TrueColor_Raw(11),
        WebColor_Raw(12),
        Grayscale_Raw(13),
        TrueColor_DeflateHighSpeed(14),
        WebColor_DeflateHighSpeed(15),
        Grayscale_DeflateHighSpeed(16),
        Yuv_Lzma(17),
        WebP(18),
        TrueColor_ZStandard(19),
        WebColor_ZStandard(20),
        Grayscale_ZStandard(21),
        TestCoder_ZStandard(22);

        private int value;

        private ScreenCodecID(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Linear scan over values(). Any number without a constant maps to Unknown, and -1 does
         * too, so an unrecognised code and an explicit -1 give the same result. For example,
         * fromInt(19) is TrueColor_ZStandard and fromInt(23) is Unknown.
         */
        public static ScreenCodecID fromInt(int value) {
            for (ScreenCodecID codecID : ScreenCodecID.values()) {
                if (codecID.getValue() == value) {
                    return codecID;
                }
            }
            return Unknown;
        }

        /**
         * Only TestCoder_ZStandard counts as local; every other constant, Unknown included,
         * returns false.
         */
        public boolean isLocal() {
            switch (this) {
                case TestCoder_ZStandard:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Only WebP counts as photographic.
         */
        public boolean isPhotographic() {
            switch (this) {
                case WebP:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Builds the codec list from a primary and an alternate ID. The primary must map to a
         * known codec, or IllegalStateException is thrown. The alternate is appended only when it
         * is nonzero and known. Both Integers are unboxed where they are read, so a null that is
         * reached throws NullPointerException. Examples: (8, 0) gives [TrueColor_DeflateDefault].
         * (8, 19) gives [TrueColor_DeflateDefault, TrueColor_ZStandard]. (8, 99) gives
         * [TrueColor_DeflateDefault]. (-1, 8) throws.
         */
        public static ScreenCodecID[] getScreenCodecIDs(Integer screenCodecID, Integer alternateScreenCodecID) throws IllegalStateException {
            if(fromInt(screenCodecID) == Unknown) {
                throw new IllegalStateException("Error in getting CodecIDs from SessionInfoMessage");
            }

            // An alternate of 0 means no alternate, although 0 is also the value of
            // Grayscale_DeflateDefault_ZlibWrapper. That codec is therefore never returned as the
            // alternate.
            if (alternateScreenCodecID == 0 || fromInt(alternateScreenCodecID) == ScreenCodecID.Unknown) {
                return new ScreenCodecID[]{fromInt(screenCodecID)};
            }

            return new ScreenCodecID[]{fromInt(screenCodecID), fromInt(alternateScreenCodecID)};
        }
    }


    /**
     * Like SessionInfoAttribute, these constants have no explicit values. Their position sets the
     * ordinal and the EnumSet iteration order.
     */
    public enum SessionConnectionInfoAttribute {
        RENDER_SCREEN,
        RENDER_ANNOTATIONS,
        RENDER_SOUND,
        CAPTURE_SCREEN,
        CAPTURE_MICROPHONE_SOUND,
        CAPTURE_SPEAKERS_SOUND,
        INPUT_SENDER,
        INPUT_RECEIVER,
        FILE_TRANSFER,
        CAN_DELETE_SESSION,
        INPUT_BLOCKED,
        MONITOR_BLANKED,
        FAST_SCREEN_START,
        CAPTURE_REQUESTED,
        CAN_RUN_SHARED_TOOL,
        CAN_MANAGE_SHARED_TOOLBOX,
        CONTROLLER,
        REFUSED_CONSENT,
        NEEDS_CONSENT,
        ANNOTATOR,
        CAPTURE_PRINT_JOB,
        RENDER_PRINT_JOB,
        CAN_MANAGE_CREDENTIALS,
        LICENSE_ALLOWS_BLANKING_GUEST_MONITOR,
        LICENSE_ALLOWS_BLOCKING_GUEST_INPUT,
        LICENSE_ALLOWS_ANNOTATION,
        SUPPORTS_INTERACTIVE_FILE_DROP,
        LICENSE_ALLOWS_SHARE_MY_DESKTOP,
        CAN_SWITCH_LOGON_SESSION,
        CAN_ACTIVATE_REMOTE_PRINTING,
        CAN_ENABLE_BACKSTAGE_LOGON_SESSION,
        NEEDS_JOIN_LOGON_SESSION_PERMISSION_OR_CAPABILITY,
        CAN_RESPOND_TO_ELEVATION_REQUEST,
        CAN_RESPOND_TO_ADMINISTRATIVE_LOGON_REQUEST,
        CREDENTIAL_PROVIDER_VISIBLE_FOR_ELEVATION,
        CREDENTIAL_PROVIDER_VISIBLE_FOR_ADMINISTRATIVE_LOGON,
        CREDENTIAL_PROVIDER_DEFAULT_FOR_ELEVATION,
        CREDENTIAL_PROVIDER_DEFAULT_FOR_ADMINISTRATIVE_LOGON,
        CREDENTIAL_PROVIDER_REASON_VISIBLE_FOR_ELEVATION,
        CREDENTIAL_PROVIDER_REASON_VISIBLE_FOR_ADMINISTRATIVE_LOGON,
        CREDENTIAL_PROVIDER_REASON_REQUIRED_FOR_ELEVATION,
        CREDENTIAL_PROVIDER_REASON_REQUIRED_FOR_ADMINISTRATIVE_LOGON,
        RECORD_SCREEN,
        CAN_SET_MONITOR_RESOLUTION,
        CAN_RUN_SHARED_TOOL_WITH_SILENT_ELEVATION,
        CAN_RUN_PERSONAL_TOOL,
        CAN_RUN_PERSONAL_TOOL_WITH_SILENT_ELEVATION
    }

    @Message(96)
    public static class PingMessage extends HandshakeMessage {
        /**
         * Each instance built here starts with a fresh random ID.
         */
        public UUID pingID = UUID.randomUUID();
    }

    /**
     * Shared base of the connect and create requests. sessionID and processType are numbered 0 and
     * 1 here, and each subclass numbers its own fields from 0 again.
     */
    public static abstract class InitiateSessionMessage extends HandshakeMessage {
        @Order(0)
        public UUID sessionID;
        @Order(1)
        public ProcessType processType;
    }

    @Message(54)
    public static class ConnectSessionMessageOld1 extends InitiateSessionMessage {
        public ByteArraySegment accessToken;

        public ConnectSessionMessageOld1() {
        }

        /**
         * Sets the two inherited fields and then the token.
         */
        public ConnectSessionMessageOld1(UUID sessionID, ProcessType processType, ByteArraySegment accessToken) {
            this.sessionID = sessionID;
            this.processType = processType;
            this.accessToken = accessToken;
        }
    }

    @Message(71)
    public static class ConnectSessionMessageOld2 extends ConnectSessionMessageOld1 {
        public String participantName;

        public ConnectSessionMessageOld2() {
        }

        /**
         * The super call sets session, process type and access token. Only participantName is
         * added here.
         */
        public ConnectSessionMessageOld2(UUID sessionID, ProcessType processType, ByteArraySegment accessToken,
                                  String participantName) {
            super(sessionID, processType, accessToken);

            this.participantName = participantName;
        }
    }

    @Message(-124)
    public static class ConnectSessionMessageOld3 extends ConnectSessionMessageOld2 {
        @Order(0)
        public String logonSessionID;
        @Order(1)
        public EnumSet<SessionInfoAttribute> sessionInfoAttributesMaskFutureUse;
        @Order(2)
        public EnumSet<SessionInfoAttribute> sessionInfoAttributesFutureUse;

        /**
         * The no-arg constructor leaves both FutureUse sets null. Only the full constructor sets
         * them to empty sets.
         */
        public ConnectSessionMessageOld3() {
        }

        public ConnectSessionMessageOld3(UUID sessionID, ProcessType processType, ByteArraySegment accessToken,
                                  String participantName, String logonSessionID) {
            super(sessionID, processType, accessToken, participantName);

            this.logonSessionID = logonSessionID;
            this.sessionInfoAttributesMaskFutureUse = EnumSet.noneOf(SessionInfoAttribute.class);
            this.sessionInfoAttributesFutureUse = EnumSet.noneOf(SessionInfoAttribute.class);
        }
    }

    @Message(-103)
    public static class ConnectSessionMessage extends ConnectSessionMessageOld3 {
        /**
         * No default, so logonSessions stays null unless the full constructor is given an array.
         */
        public LogonSessionInfo2[] logonSessions;

        public ConnectSessionMessage() {
        }

        public ConnectSessionMessage(UUID sessionID, ProcessType processType, ByteArraySegment accessToken,
                                     String participantName, String logonSessionID, LogonSessionInfo2[] logonSessions) {
            super(sessionID, processType, accessToken, participantName, logonSessionID);

            this.logonSessions = logonSessions;
        }
    }

    @Message(55)
    public static class CreateSessionMessageOld1 extends InitiateSessionMessage {
        public String name;
    }

    @Message(84)
    public static class CreateSessionMessageOld2 extends CreateSessionMessageOld1 {
        public String[] customPropertyValues;

        public CreateSessionMessageOld2() {
        }

        /**
         * Assigns the inherited fields directly because neither CreateSessionMessageOld1 nor
         * InitiateSessionMessage declares a constructor that takes them.
         * Stores the customPropertyValues reference as passed, not a copy.
         */
        public CreateSessionMessageOld2(UUID sessionID, ProcessType processType, String name, String[] customPropertyValues) {
            this.sessionID = sessionID;
            this.processType = processType;
            this.name = name;
            this.customPropertyValues = customPropertyValues;
        }
    }

    @Message(-117)
    public static class CreateSessionMessageOld3 extends CreateSessionMessageOld2 {
        @Order(0)
        public EnumSet<SessionInfoAttribute> sessionInfoAttributesMaskFutureUse;
        @Order(1)
        public EnumSet<SessionInfoAttribute> sessionInfoAttributesFutureUse;

        /**
         * As in ConnectSessionMessageOld3, the no-arg constructor leaves both FutureUse sets null;
         * only the full constructor sets them empty.
         */
        public CreateSessionMessageOld3() {
        }

        public CreateSessionMessageOld3(UUID sessionID, ProcessType processType, String name, String[] customPropertyValues) {
            super(sessionID, processType, name, customPropertyValues);

            this.sessionInfoAttributesMaskFutureUse = EnumSet.noneOf(SessionInfoAttribute.class);
            this.sessionInfoAttributesFutureUse = EnumSet.noneOf(SessionInfoAttribute.class);
        }
    }

    @Message(-104)
    public static class CreateSessionMessage extends CreateSessionMessageOld3 {
        /**
         * No default, so logonSessions stays null unless the full constructor supplies an array.
         */
        public LogonSessionInfo2[] logonSessions;

        public CreateSessionMessage() {
        }

        public CreateSessionMessage(UUID sessionID, ProcessType processType, String name, String[] customPropertyValues,
                                    LogonSessionInfo2[] logonSessions) {
            super(sessionID, processType, name, customPropertyValues);

            this.logonSessions = logonSessions;
        }
    }

    /**
     * Groups the replies for access token invalid, force disconnect and session ended.
     */
    public static abstract class SessionInvalidMessage extends HandshakeMessage {
    }

    @Message(10)
    public static class SessionDeletedMessage extends SessionInvalidMessage {
    }

    @Message(51)
    public static class SessionAccessTokenInvalidMessage extends SessionInvalidMessage {
    }

    @Message(70)
    public static class SessionForceDisconnectedMessage extends SessionInvalidMessage {
    }

    /**
     * Groups the waiting replies, which are the not-licensed and already-connected messages.
     */
    public static abstract class SessionWaitingMessage extends HandshakeMessage {
    }

    @Message(3)
    public static class SessionAlreadyConnectedMessage extends SessionWaitingMessage {
    }

    @Message(28)
    public static class SessionNotLicensedMessage extends SessionWaitingMessage {
    }

    /**
     * Capture stream messages identify their stream with an Integer, while virtual stream messages
     * use a UUID.
     */
    public static abstract class CaptureStreamMessage {
        public Integer streamID;
    }

    @Message(108)
    @CaptureStreamBoundaryMessage
    public static class ScreenMessage extends CaptureStreamMessage {
        public ScreenMessage() {
        }

        /**
         * The int argument is autoboxed into the Integer streamID.
         */
        public ScreenMessage(int streamID) {
            this.streamID = streamID;
        }
    }

    @Message(105)
    public static class DesktopSizeMessageOld extends ScreenMessage {
        public CoreRect[] monitorVirtualBounds;

        @Override
        public String toString() {
            // Arrays.toString prints "null" when monitorVirtualBounds is null.
            return "DesktopSize: " + Arrays.toString(monitorVirtualBounds);
        }
    }

    @Message(-82)
    public static class DesktopInfoMessage extends ScreenMessage {
        public MonitorInfo[] monitorInfos;

        public CoreRect[] getMonitorVirtualBounds() {
            return Extensions.getMonitorVirtualBounds(this.monitorInfos);
        }

        @Override
        public String toString() {
            return "DesktopInfo: " + Arrays.toString(monitorInfos);
        }
    }

    public static class MonitorInfo {
        @Order(0)
        public String deviceName;
        @Order(1)
        public CoreRect virtualBounds;
        @Order(2)
        public CoreSize[] supportedResolutions;

        /**
         * Shows only the bounds, so virtualBounds must be non-null here or NullPointerException is
         * thrown.
         */
        @Override
        public String toString() {
            return this.virtualBounds.toString();
        }
    }

    @Message(-81)
    public static class SetMonitorResolutionMessage extends ControlMessage {
        @Order(0)
        public String deviceName;
        @Order(1)
        public CoreSize resolution;

        /**
         * This class has only this constructor and no no-arg one, unlike most messages here.
         */
        public SetMonitorResolutionMessage(String deviceName, CoreSize resolution) {
            this.deviceName = deviceName;
            this.resolution = resolution;
        }
    }

    @Message(109)
    public static class ScreenRegionStartMessage extends ScreenMessage {
        @Order(0)
        public CoreRect bounds;
        @Order(1)
        public Integer codecID;

        @Override
        public String toString() {
            return "ScreenRegionStart: " + bounds + ", codecID: " + codecID;
        }
    }

    @Message(110)
    public static class ScreenDataMessage extends ScreenMessage {
        public ByteArraySegment data;
    }

    @Message(-115)
    public static class ScreenFlushMessage extends ScreenMessage {
    }

    /**
     * Base for cursor messages. The position messages extend it and inherit streamID.
     */
    @Message(111)
    @CaptureStreamBoundaryMessage
    public static class CursorMessage extends CaptureStreamMessage {
        public CursorMessage() {
        }

        /**
         * Stores the stream id given.
         */
        public CursorMessage(int streamID) {
            this.streamID = streamID;
        }
    }

    @Message(112)
    public static class CursorPositionMessage extends CursorMessage {
        @Order(0)
        public CorePoint position;
        @Order(1)
        public Integer cursorID;
    }

    @Message(113)
    public static class StandardCursorPositionMessage extends CursorPositionMessage {
        public Integer standardCursorID;
    }

    @Message(114)
    public static class CustomCursorPositionMessage extends CursorPositionMessage {
        @Order(0)
        public ByteArraySegment colorImage;
        @Order(1)
        public ByteArraySegment maskImage;
        @Order(2)
        public CorePoint hotSpot;
    }

    /**
     * Carries no boundary annotation itself; among its subclasses only SoundStreamInfoMessage has
     * one.
     */
    public static abstract class SoundMessage extends CaptureStreamMessage {
    }

    @Message(106)
    @CaptureStreamBoundaryMessage
    public static class SoundStreamInfoMessage extends SoundMessage {
        public UUID serverPopulatedConnectionID;

        /**
         * Leaves streamID null.
         */
        public SoundStreamInfoMessage() {
        }

        /**
         * Stores the stream id given, boxed into the inherited field.
         */
        public SoundStreamInfoMessage(int streamID) {
            this.streamID = streamID;
        }
    }

    @Message(107)
    public static class SoundDataMessage extends SoundMessage {
        @Order(0)
        public SegmentPosition segmentPosition;
        @Order(1)
        public Integer frameCount;
        @Order(2)
        public ByteArraySegment frameData;

        @Override
        public String toString() {
            return "Sound message: id: " + streamID + "; position: " + segmentPosition + "; frame count: " + frameCount
                    + "; frame data: "
                    + frameData;
        }
    }

    /**
     * Declared FIRST, LAST, MIDDLE, which is not stream order. Ordinals follow this declaration,
     * so MIDDLE is ordinal 2.
     */
    public enum SegmentPosition {
        FIRST,
        LAST,
        MIDDLE
    }

    public static abstract class InputMessage {

    }

    @Message(77)
    public static class KeyboardMessage extends InputMessage {
        @Order(0)
        public String keyboardLayoutID;
        @Order(1)
        public Integer hardwareScanCode;
        @Order(2)
        public Integer windowsKeyCode;
        @Order(3)
        public Integer javaKeyCode;
        @Order(4)
        public Integer charProducedCount;
        @Order(5)
        public String charsProducedOrBuffered;
        @Order(6)
        public Integer modifiersDown;
        @Order(7)
        public Integer locksActive;
        @Order(8)
        public Boolean upOrDown;
    }

    @Message(13)
    public static class MouseMessage extends InputMessage {
        public CorePoint position;

        public MouseMessage() {
        }

        public MouseMessage(CorePoint position) {
            this.position = position;
        }

        @Override
        public String toString() {
            return String.format("Mouse at %s", position);
        }
    }

    @Message(14)
    public static class MouseButtonMessage extends MouseMessage {
        @Order(0)
        public Integer button;
        @Order(1)
        public Boolean upOrDown;

        public MouseButtonMessage() {
        }

        /**
         * Position is set by the MouseMessage constructor. The button and its state follow.
         */
        public MouseButtonMessage(CorePoint position, int button, boolean upOrDown) {
            super(position);

            this.button = button;
            this.upOrDown = upOrDown;
        }

        /**
         * Per this format, true prints as "up" and false as "down". upOrDown is unboxed here, so a
         * null value throws NullPointerException.
         */
        @Override
        public String toString() {
            return String.format("Mouse button %d %s at %s", button, upOrDown ? "up" : "down", position);
        }
    }

    @Message(15)
    public static class MouseWheelMessage extends MouseMessage {
        public Integer delta;

        public MouseWheelMessage() {
        }

        /**
         * Position is set by the MouseMessage constructor before delta is assigned.
         */
        public MouseWheelMessage(CorePoint position, int delta) {
            super(position);

            this.delta = delta;
        }
    }
    public enum MouseWheelAction {
        ScrollVertically,
        ScrollHorizontally
    }

    @Message(-110)
    public static class MouseWheelMessage2 extends MouseWheelMessage {
        public MouseWheelAction action;

        public MouseWheelMessage2() {
        }

        public MouseWheelMessage2(CorePoint position, int delta, MouseWheelAction action) {
            super(position, delta);

            this.action = action;
        }
    }

    @Message(126)
    public static class TextMessage extends InputMessage {
        public String text;

        public TextMessage() {
        }

        public TextMessage(String text) {
            this.text = text;
        }
    }

    public static abstract class ControlMessage {
    }

    @Message(82)
    public static class ControlConnectionActionMessage2 extends ControlMessage {
        @Order(0)
        public UUID connectionID;
        @Order(1)
        public ControlConnectionAction action;

        public ControlConnectionActionMessage2() {
        }

        public ControlConnectionActionMessage2(UUID connectionID, ControlConnectionAction action) {
            this.connectionID = connectionID;
            this.action = action;
        }
    }

    public enum ControlConnectionAction {
        FORCE_DISCONNECT,
        STOP_CAPTURE,
        REQUEST_CAPTURE,
        REGENERATE_COLOR
    }

    @Message(16)
    public static class SystemKeyCodeMessage extends ControlMessage {
        // No data
    }

    @Message(21)
    public static class RebootReconnectMessage extends ControlMessage {
        public Boolean safeMode;

        public RebootReconnectMessage() {
        }

        public RebootReconnectMessage(boolean safeMode) {
            this.safeMode = safeMode;
        }
    }

    @Message(124)
    public static class SetSessionInfoAttributeMessage extends ControlMessage {
        @Order(0)
        @GenericMessageProperty(typeArgument = SessionInfoAttribute.class)
        public EnumSet<SessionInfoAttribute> attribute;
        @Order(1)
        public Boolean setOrUnset;

        public SetSessionInfoAttributeMessage() {
        }

        /**
         * Wraps the single attribute in a one-element EnumSet. EnumSet.of throws
         * NullPointerException for a null attribute.
         */
        public SetSessionInfoAttributeMessage(SessionInfoAttribute attribute, boolean setOrUnset) {
            this.attribute = EnumSet.of(attribute);
            this.setOrUnset = setOrUnset;
        }
    }

    @Message(35)
    public static class BlankMonitorMessage extends ControlMessage {
        public Boolean blankOrUnblank;

        public BlankMonitorMessage() {
        }

        public BlankMonitorMessage(boolean blankOrUnblank) {
            this.blankOrUnblank = blankOrUnblank;
        }
    }

    @Message(59)
    public static class BlockInputMessage extends ControlMessage {
        public Boolean blockOrUnblock;

        public BlockInputMessage() {
        }

        public BlockInputMessage(boolean blockOrUnblock) {
            this.blockOrUnblock = blockOrUnblock;
        }
    }

    @Message(26)
    public static class ScreenQualityLevelMessage extends ControlMessage {
        public ScreenQualityLevel level;

        public ScreenQualityLevelMessage() {
        }

        public ScreenQualityLevelMessage(ScreenQualityLevel level) {
            this.level = level;
        }
    }

    @Message(75)
    public static class CredentialsActionMessage extends ControlMessage {
        public CredentialsAction action;

        public CredentialsActionMessage() {
        }

        public CredentialsActionMessage(CredentialsAction action) {
            this.action = action;
        }
    }

    public enum CredentialsAction {
        PROMPT_FOR_STORAGE,
        SEND_TO_SCREEN
    }

    @Message(93)
    public static class SoundCaptureModeMessage extends ControlMessage {
        public SoundCaptureMode mode;

        public SoundCaptureModeMessage() {
        }

        public SoundCaptureModeMessage(SoundCaptureMode mode) {
            this.mode = mode;
        }
    }

    /**
     * Values are explicit and differ from ordinals. Disabled is ordinal 0 but value -1, and Silent
     * is ordinal 1 but value 0. Use getIntValue, not ordinal(), to get the numbers listed here.
     */
    public enum SoundCaptureMode implements CustomIntValuedEnum {
        Disabled(-1),
        Silent(0),
        Speakers(1),
        HostMicrophone(2),
        AllMicrophones(3);

        private int serializedValue;

        private SoundCaptureMode(int serializedValue) {
            this.serializedValue = serializedValue;
        }

        public int getIntValue() {
            return this.serializedValue;
        }
    }

    @Message(101)
    public static class AnnotationModeMessage extends ControlMessage {
        public AnnotationMode mode;

        public AnnotationModeMessage() {
        }

        public AnnotationModeMessage(AnnotationMode mode) {
            this.mode = mode;
        }
    }

    public enum AnnotationMode {
        Invisible,
        ViewOnly,
        HostDraw,
        AllDraw
    }

    @Message(121)
    public static class LogonSessionMessage extends ControlMessage {
        public String logonSessionID;

        public LogonSessionMessage() {
        }

        public LogonSessionMessage(String logonSessionID) {
            this.logonSessionID = logonSessionID;
        }
    }

    /**
     * Virtual stream messages identify the stream by UUID. VirtualStreamDataMessage extends this
     * class directly, not the control subclass.
     */
    public static abstract class VirtualStreamMessage {
        public UUID streamID;
    }

    /**
     * Groups the stream messages that request or release data, as opposed to the data message
     * itself.
     */
    public static abstract class VirtualStreamControlMessage extends VirtualStreamMessage {
    }

    @Message(40)
    public static class ReleaseVirtualStreamMessage extends VirtualStreamControlMessage {
        public ReleaseVirtualStreamMessage() {
        }

        public ReleaseVirtualStreamMessage(UUID streamID) {
            this.streamID = streamID;
        }
    }

    @Message(41)
    public static class RequestVirtualStreamDataMessage extends VirtualStreamControlMessage {
        public Long requestedPosition;

        public RequestVirtualStreamDataMessage() {
        }

        /**
         * The primitive position is boxed into requestedPosition, so a message built here never
         * has a null position.
         */
        public RequestVirtualStreamDataMessage(UUID streamID, long requestedPosition) {
            this.streamID = streamID;
            this.requestedPosition = requestedPosition;
        }
    }

    @Message(42)
    public static class VirtualStreamDataMessage extends VirtualStreamMessage {
        public ByteArraySegment data;

        public VirtualStreamDataMessage() {
        }

        public VirtualStreamDataMessage(UUID streamID, ByteArraySegment data) {
            this.streamID = streamID;
            this.data = data;
        }
    }

    public static abstract class PrintMessage {
    }

    @Message(116)
    public static class RequestPrintersMessage extends PrintMessage {
        // No data
    }

    @Message(117)
    public static class PrintersMessage extends PrintMessage {
        @Order(0)
        public UUID serverPopulatedConnectionID;
        @Order(1)
        public String serverPopulatedParticipantName;
        @Order(2)
        public PrinterInfo[] printers;

        @Override
        public String toString() {
            // Prints "null" when printers is null.
            return "Printers: " + Arrays.toString(this.printers);
        }
    }

    @Message(118)
    public static class PrintJobMessage extends PrintMessage {
        @Order(0)
        public UUID connectionID;
        @Order(1)
        public String printerID;
        @Order(2)
        public PrintFormat format;
        @Order(3)
        public String jobName;
        @Order(4)
        public UUID streamID;
    }

    public enum PrintFormat {
        UNKNOWN_NATIVE, POSTSCRIPT, PCL, OPEN_XPS, MICROSOFT_XPS
    }

    public static class PrinterInfo {
        @Order(0)
        public String printerID;
        @Order(1)
        public String displayName;
        @Order(2)
        public String hardwareID;
        @Order(3)
        public String[] knownCompatibleDriverNames;
        @Order(4)
        public PrintFormat[] knownGenericFormats;

        @Override
        public String toString() {
            // Shows the id with its known generic formats. displayName, hardwareID and
            // knownCompatibleDriverNames are left out.
            return printerID + " (" + Arrays.toString(this.knownGenericFormats) + ")";
        }
    }

    public static abstract class FileMessage {
    }

    @Message(22)
    public static class ReceiveFilesMessage extends FileMessage {
        // No data
    }

    @Message(69)
    public static class ReceiveFolderMessage extends FileMessage {
        // No data
    }

    /**
     * Shared by the file transfer, clipboard and drag-start messages, each carrying the same files
     * array.
     */
    public static abstract class VirtualFilesMessage extends FileMessage {
        public VirtualFileInfo[] files;
    }

    public static class VirtualFileInfo {
        @Order(0)
        public UUID streamID;
        @Order(1)
        public String filePath;
        @Order(2)
        public Date creationTime;
        @Order(3)
        public Date lastWriteTime;
        @Order(4)
        public Date lastAccessTime;
        @Order(5)
        public Long size;
        @Order(6)
        public Boolean isDirectory;
    }

    @Message(39)
    public static class ClipboardFilesMessage extends VirtualFilesMessage {
        // No data
    }

    @Message(61)
    public static class TransferFilesMessage extends VirtualFilesMessage {
        public FileAction action;

        public TransferFilesMessage() {
        }

        public TransferFilesMessage(FileAction action, VirtualFileInfo[] files) {
            this.action = action;
            this.files = files;
        }
    }

    @Message(36)
    public static class FileDragStartMessage extends VirtualFilesMessage {
        // No data
    }

    @Message(37)
    public static class FileDragActionMessage extends FileMessage {
        public Integer action;

        @Override
        public String toString() {
            return "FileDragAction: " + action;
        }
    }

    @Message(38)
    public static class FileDragEffectMessage extends FileMessage {
        public Integer effect;
    }

    @Message(62)
    public static class ToolboxMessage extends FileMessage {
        public ToolboxItem toolbox;
    }

    @Message(63)
    public static class ToolboxOperationMessage extends FileMessage {
        @Order(0)
        public ToolboxOperation operation;
        @Order(1)
        public String path;
        @Order(2)
        public String originalPath;

        public ToolboxOperationMessage() {
        }

        public ToolboxOperationMessage(ToolboxOperation operation, String path, String originalPath) {
            this.operation = operation;
            this.path = path;
            this.originalPath = originalPath;
        }
    }

    public enum ToolboxOperation {
        RUN_TOOL,
        CREATE_DIRECTORY,
        MOVE,
        DELETE
    }

    public enum ToolboxItemAttributes {
        NONE,
        DIRECTORY,
        READ_ONLY
    }

    public static class ToolboxItem {
        @Order(0)
        public ByteArraySegment image;
        @Order(1)
        public String name;
        @Order(2)
        public ToolboxItemAttributes attributes;
        /**
         * Nests ToolboxItem entries under their parent, forming a tree.
         */
        @Order(3)
        public ToolboxItem[] items;
    }

    @Message(6)
    public static class ViewportMessage {
        public CoreRect bounds;
    }

    @Message(17)
    public static class ClipboardTextMessage {
        public String text;
    }

    @Message(23)
    public static class ClientChatMessage {
        @Order(0)
        public String text;

        public ClientChatMessage() {
        }

        public ClientChatMessage(String text) {
            this.text = text;
        }
    }

    /**
     * Extends ClientChatMessage, so text comes from the parent and these fields add the sender and
     * colour.
     */
    @Message(104)
    public static class ChatMessage extends ClientChatMessage {
        @Order(0)
        public String senderName;
        @Order(1)
        public Integer color;
    }

    @Message(-128)
    public static class ChatAcknowledgmentMessage {
        // No data
    }

    @Message(30)
    public static class SetCaptureMessage {
        @Order(0)
        public Boolean captureScreen;
        @Order(1)
        public Boolean captureRequested;
        @Order(2)
        public Boolean allowInput;

        public SetCaptureMessage() {
        }

        public SetCaptureMessage(boolean captureScreen, boolean captureRequested, boolean allowInput) {
            this.captureScreen = captureScreen;
            this.captureRequested = captureRequested;
            this.allowInput = allowInput;
        }
    }

    public static abstract class ConsentMessage {
    }

    @Message(83)
    public static class ConsentResponseMessage extends ConsentMessage {
        @Order(0)
        public UUID connectionID;
        @Order(1)
        public Boolean consentOrRefuse;

        public ConsentResponseMessage() {
        }

        public ConsentResponseMessage(UUID connectionID, boolean consentOrRefuse) {
            this.connectionID = connectionID;
            this.consentOrRefuse = consentOrRefuse;
        }
    }

    @Message(123)
    public static class ResetConsentMessage extends ConsentMessage {
        // No data
    }

    @Message(86)
    public static class GuestInfoMessage {
        @Order(0)
        public String loggedOnUserDomain;
        @Order(1)
        public String loggedOnUserName;
        @Order(2)
        public Long idleSeconds;
        @Order(3)
        public String machineName;
        @Order(4)
        public String machineDomain;
        @Order(5)
        public String operatingSystemName;
        @Order(6)
        public Version operatingSystemVersion;
        @Order(7)
        public String processorName;
        @Order(8)
        public Integer processorVirtualCount;
        @Order(9)
        public Long systemMemoryTotalMegabytes;
        @Order(10)
        public Long systemMemoryAvailableMegabytes;
        /**
         * The element class is named explicitly because an EnumSet value gives no public way to
         * read its element type, and an empty set holds no element to inspect.
         */
        @Order(11)
        @GenericMessageProperty(typeArgument = GuestInfoAttribute.class)
        public EnumSet<GuestInfoAttribute> attributes;
        @Order(12)
        public ByteArraySegment wakeToken;
        @Order(13)
        public ByteArraySegment screenshotContentHash;
        @Order(14)
        public String screenshotContentType;
        @Order(15)
        public ByteArraySegment screenshotContent;
    }

    @Message(-122)
    public static class GuestInfoMessage2 extends GuestInfoMessage {
        @Order(0)
        public String operatingSystemManufacturerName;
        @Order(1)
        public String operatingSystemLanguage;
        @Order(2)
        public String machineManufacturerName;
        @Order(3)
        public String machineModel;
        @Order(4)
        public String machineProductNumber;
        @Order(5)
        public String machineSerialNumber;
        @Order(6)
        public String machineDescription;
        @Order(7)
        public ProcessorArchitecture processorArchitecture;
        @Order(8)
        public ByteArraySegment privateNetworkAddress;
        @Order(9)
        public ByteArraySegment hardwareNetworkAddress;
        @Order(10)
        public String timeZoneName;
        @Order(11)
        public Integer timeZoneOffsetHours;
        @Order(12)
        public Date lastBootTime;
    }

    @Message(-118)
    public static class GuestInfoMessage3 extends GuestInfoMessage2 {
        public Date operatingSystemInstallationTime;
    }

    /**
     * Values are explicit, not contiguous and not in declaration order, so ordinal and getIntValue
     * agree only for X86. Unknown is -1.
     */
    public enum ProcessorArchitecture implements CustomIntValuedEnum {
        X86(0),
        X64(9),
        Arm32(5),
        Arm64(12),
        Unknown(-1);

        private int value;

        private ProcessorArchitecture(int value) {
            this.value = value;
        }

        public int getIntValue() {
            return this.value;
        }
    }

    public enum GuestInfoAttribute {
        CREDENTIALS_STORED,
    }

    @Message(88)
    public static class WakeTokenMessage {
        public ByteArraySegment wakeToken;
    }

    @Message(90)
    public static class CommandMessage1 {
        @Order(0)
        public String text;
        @Order(1)
        public Long maxResultCharacterCount;
        @Order(2)
        public Long runCommandKillAfterMilliseconds;
    }

    @Message(119)
    public static class CommandMessage2 extends CommandMessage1 {
        public String interpreterPath;

        public CommandMessage2() {
        }

        /**
         * Sets only text; the two limit fields and interpreterPath stay null.
         */
        public CommandMessage2(String text) {
            this.text = text;
        }
    }

    @Message(19)
    public static class DeleteSessionMessage {
    }

    @Message(58)
    public static class ResetCaptureStateMessage {
    }

    @Message(100)
    public static class ClientAnnotationMessage {
        @Order(0)
        public AnnotationOperationType operationType;
        @Order(1)
        public AnnotationShape shape;
        @Order(2)
        public CorePoint[] points;
        @Order(3)
        public Integer strokeThickness;

        public ClientAnnotationMessage() {
        }

        public ClientAnnotationMessage(AnnotationOperationType operationType, AnnotationShape shape, CorePoint[] points,
                                Integer strokeThickness) {
            this.operationType = operationType;
            this.shape = shape;
            this.points = points;
            this.strokeThickness = strokeThickness;
        }

        /**
         * Sets only the operation. shape, points and strokeThickness stay null, and toString
         * prints each of them as null.
         */
        public ClientAnnotationMessage(AnnotationOperationType operationType) {
            this.operationType = operationType;
        }

        @Override
        public String toString() {
            return "Annotation: " + this.operationType + " " + this.shape +
                    ", points: " + Arrays.toString(this.points) +
                    ", strokeThickness: " + this.strokeThickness;
        }
    }

    /**
     * Adds a colour to the fields of ClientAnnotationMessage.
     */
    @Message(103)
    public static class AnnotationMessage extends ClientAnnotationMessage {
        public Integer color;
    }

    public enum AnnotationOperationType {
        CLEAR,
        ADD,
        REMOVE
    }

    public enum AnnotationShape {
        LINE,
        RECTANGLE,
        ELLIPSE
    }

    @Message(76)
    public static class CredentialsMessage {
        @Order(0)
        public String domain;
        @Order(1)
        public String userName;
        @Order(2)
        public String password;

        public CredentialsMessage() {
        }

        /**
         * Protected so that subclasses can set domain and user name while leaving the String
         * password null. CredentialsMessage2 uses it and supplies its own password field.
         */
        protected CredentialsMessage(String domain, String userName) {
            this.domain = domain;
            this.userName = userName;
        }

        public CredentialsMessage(String domain, String userName, String password) {
            this(domain, userName);
            this.password = password;
        }
    }

    @Message(120)
    public static class LogonSessionListMessageOld1 {
        @Order(0)
        public String currentLogonSessionID;
        @Order(1)
        public LogonSessionInfo[] selectableLogonSessions;

        /**
         * Defaults to an empty array, so a fresh instance lists no sessions rather than null. The
         * two-argument constructor stores whatever array it is given, null included.
         */
        public LogonSessionListMessageOld1() {
            this.selectableLogonSessions = new LogonSessionInfo[0];
        }

        public LogonSessionListMessageOld1(String currentLogonSessionID,
                                           LogonSessionInfo[] selectableLogonSessions) {
            this.currentLogonSessionID = currentLogonSessionID;
            this.selectableLogonSessions = selectableLogonSessions;
        }
    }

    @Message(-105)
    public static class LogonSessionListMessage {
        public LogonSessionInfo2[] logonSessions;

        /**
         * Same default as LogonSessionListMessageOld1: an empty array on a fresh instance, and
         * whatever array is passed in otherwise.
         */
        public LogonSessionListMessage() {
            this.logonSessions = new LogonSessionInfo2[0];
        }

        public LogonSessionListMessage(LogonSessionInfo2[] logonSessions) {
            this.logonSessions = logonSessions;
        }
    }

    public static class LogonSessionInfo {
        @Order(0)
        public String logonSessionID;
        @Order(1)
        public String logonSessionName;

        public LogonSessionInfo() {
        }

        public LogonSessionInfo(String logonSessionID, String logonSessionName) {
            this.logonSessionID = logonSessionID;
            this.logonSessionName = logonSessionName;
        }

        @Override
        public boolean equals(Object obj) {
            var other = Extensions.as(obj, LogonSessionInfo.class);

            return other != null && Extensions.equals(other.logonSessionID, this.logonSessionID)
                    && Extensions.equals(other.logonSessionName, this.logonSessionName);
        }

        @Override
        public int hashCode() {
            return Extensions.getCombinedHashCode(0, this.logonSessionID, this.logonSessionName);
        }

        @Override
        public String toString() {
            return String.format("LogonSessionInfo: %s (%s)", this.logonSessionID, this.logonSessionName);
        }
    }

    public static class LogonSessionInfo2 extends LogonSessionInfo {
        @GenericMessageProperty(typeArgument = LogonSessionAttributes.class)
        public EnumSet<LogonSessionAttributes> logonSessionAttributes;

        /**
         * Defaults to an empty set. The three-argument constructor stores the given set as is, so
         * it can be null.
         */
        public LogonSessionInfo2() {
            this.logonSessionAttributes = EnumSet.noneOf(LogonSessionAttributes.class);
        }

        public LogonSessionInfo2(String logonSessionID, String logonSessionName,
                                 EnumSet<LogonSessionAttributes> logonSessionAttributes) {
            super(logonSessionID, logonSessionName);

            this.logonSessionAttributes = logonSessionAttributes;
        }

        @Override
        public boolean equals(Object obj) {
            var other = Extensions.as(obj, LogonSessionInfo2.class);

            return other != null && super.equals(obj)
                    && Extensions.equals(other.logonSessionAttributes, this.logonSessionAttributes);
        }

        @Override
        public int hashCode() {
            // Seeds with the parent hash, so the ID and name still count alongside the attributes.
            return Extensions.getCombinedHashCode(super.hashCode(), this.logonSessionAttributes);
        }
    }

    public enum LogonSessionAttributes {
        USER_LOGON_SESSION,
        BACKSTAGE_LOGON_SESSION,
        DEFAULT_LOGON_SESSION
    }

    @Message(127)
    public static class UpgradeClientMessage {
        public Version newVersion;
    }

    @Message(-127)
    public static class ActivityTraceMessage {
        public Properties data;

        /**
         * Defaults to an empty Properties, so data is non-null on a fresh instance.
         */
        public ActivityTraceMessage() {
            this.data = new Properties();
        }

        public ActivityTraceMessage(Properties data) {
            this.data = data;
        }
    }

    @Message(-28)
    public static class EndPointStatusMessage extends SessionInfoMessage {
        @Order(0)
        public EndPointStatus status = EndPointStatus.Stopped;
        @Order(1)
        public Date statusTime;
        @Order(2)
        public String latestErrorMessage;
        @Order(3)
        public ByteArraySegment localIPAddress;
        @Order(4)
        public ByteArraySegment localMacAddress;

        /**
         * equals first runs the full SessionInfoMessage comparison. It then compares the address
         * segments with ByteArraySegment.contentEquals and the other added fields with
         * Extensions.equals.
         */
        @Override
        public boolean equals(Object obj) {
            EndPointStatusMessage other = Extensions.as(obj, EndPointStatusMessage.class);

            return super.equals(obj) && other != null && Extensions.equals(other.status, this.status)
                    && Extensions.equals(other.statusTime, this.statusTime)
                    && Extensions.equals(other.latestErrorMessage, this.latestErrorMessage)
                    && ByteArraySegment.contentEquals(other.localIPAddress, this.localIPAddress)
                    && ByteArraySegment.contentEquals(other.localMacAddress, this.localMacAddress);
        }

        @Override
        public String toString() {
            return "EndPointStatus: " + status + ", Latest Error: " + latestErrorMessage;
        }

        @Override
        public int hashCode() {

            return Extensions.getCombinedHashCode(super.hashCode(), this.status, this.statusTime,
                    this.latestErrorMessage, this.localIPAddress, this.localMacAddress);
        }
    }

    @Message(72)
    public static class EndPointStatusMessageOld {
        @Order(0)
        public EndPointStatus status;
        @Order(1)
        public Date statusTime;

        /**
         * The no-arg constructor defaults status to Stopped; the two-argument one takes status and
         * time as given.
         */
        public EndPointStatusMessageOld() {
            this.status = EndPointStatus.Stopped;
        }

        public EndPointStatusMessageOld(EndPointStatus status, Date statusTime) {
            this.status = status;
            this.statusTime = statusTime;
        }

        @Override
        public String toString() {
            // Shows only the status, not statusTime.
            return "EndPointStatus: " + this.status;
        }
    }

    @Message(73)
    public static class ErrorMessageMessage {
        public String message;

        public ErrorMessageMessage() {
        }

        public ErrorMessageMessage(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return "ErrorMessage: " + this.message;
        }
    }

    @Message(74)
    public static class EndPointConfigurationMessage extends ClientLaunchParameters {
        @Order(0)
        public Version clientVersion;
        @Order(1)
        public ClientType clientType;
    }

    public enum AuthenticatedOperation {
        RebootReconnect
    }

    @Message(-114)
    public static class RequestCredentialsMessage {
        public AuthenticatedOperation authenticatedOperation;

        public RequestCredentialsMessage() {
        }

        public RequestCredentialsMessage(AuthenticatedOperation authenticatedOperation) {
            this.authenticatedOperation = authenticatedOperation;
        }
    }

    @Message(-113)
    public static class CredentialsMessage2 extends CredentialsMessage {
        @Order(0)
        public AuthenticatedOperation authenticatedOperation;
        /**
         * This TransientString password hides the inherited String password. Code that holds the
         * object as a CredentialsMessage reads the inherited field, which this class's constructor
         * leaves null.
         */
        @Order(1)
        public TransientString password;

        public CredentialsMessage2() {
        }

        public CredentialsMessage2(AuthenticatedOperation authenticatedOperation, String domain, String userName,
                                   TransientString password) {
            super(domain, userName);

            this.authenticatedOperation = authenticatedOperation;
            this.password = password;
        }
    }

    @Message(-111)
    public static class AuthenticatedOperationResultMessage {
        @Order(0)
        public AuthenticatedOperation authenticatedOperation;
        @Order(1)
        public Boolean wasSuccessful;
        @Order(2)
        public String resultText;

        public AuthenticatedOperationResultMessage() {
        }

        public AuthenticatedOperationResultMessage(AuthenticatedOperation authenticatedOperation,
                                                   boolean wasSuccessful, String resultText) {
            this.authenticatedOperation = authenticatedOperation;
            this.wasSuccessful = wasSuccessful;
            this.resultText = resultText;
        }
    }

    /**
     * Values start at 1; no constant carries 0.
     */
    public enum CredentialProviderScenarioType implements CustomIntValuedEnum {
        Elevation(1),
        AdministrativeLogon(2);

        private int serializedValue;

        private CredentialProviderScenarioType(int serializedValue) {
            this.serializedValue = serializedValue;
        }

        public int getIntValue() {
            return this.serializedValue;
        }
    }

    public static class SessionRequest {
        @Order(0)
        public UUID requestID;
        @Order(1)
        public UUID credentialProviderInstanceID;
        @Order(2)
        public CredentialProviderScenarioType credentialProviderScenarioType;
        @Order(3)
        public String requestData;
        @Order(4)
        @GenericMessageProperty(typeArgument = SessionConnectionInfoAttribute.class)
        public EnumSet<SessionConnectionInfoAttribute> requiredConnectionAttributesToRespond;

        @Override
        public boolean equals(Object obj) {
            var other = Extensions.as(obj, SessionRequest.class);

            return other != null && Extensions.equals(other.requestID, this.requestID)
                    && Extensions.equals(other.credentialProviderInstanceID, this.credentialProviderInstanceID)
                    && Extensions.equals(other.credentialProviderScenarioType, this.credentialProviderScenarioType)
                    && Extensions.equals(other.requestData, this.requestData) &&
                    Extensions.equals(other.requiredConnectionAttributesToRespond,
                            this.requiredConnectionAttributesToRespond);
        }

        @Override
        public int hashCode() {
            return Extensions.getCombinedHashCode(0, this.requestID, this.credentialProviderInstanceID,
                    this.credentialProviderScenarioType, this.requestData, this.requiredConnectionAttributesToRespond);
        }
    }

    /**
     * Bit flags, combined with OR: Caps | Num is 3, and Caps | Num | Scroll is 7. Unknown is 1 <<
     * 27, well clear of the low bits.
     */
    public static interface KeyLocks {
        public static final int None = 0;
        public static final int Caps = 1;
        public static final int Num = 2;
        public static final int Scroll = 4;
        public static final int Unknown = 134217728;
    }

    /**
     * Same scheme as KeyLocks: Shift | Ctrl is 3, and Ctrl | Alt | Win is 14. Unknown uses bit 27,
     * as KeyLocks.Unknown does.
     */
    public static interface KeyModifiers {
        public static final int None = 0;
        public static final int Shift = 1;
        public static final int Ctrl = 2;
        public static final int Alt = 4;
        public static final int Win = 8;
        public static final int Unknown = 134217728;
    }

	public static class Version
	{
		@Order(0)
		public Integer major;

		@Order(1)
		public Integer minor;

		@Order(2)
		public Integer build;

		@Order(3)
		public Integer revision;

		public Version() {}

		/**
		 * Parses up to four numeric parts from a string, skipping any run of non-digits between
		 * them. For example, "12.3.4567.0" gives 12, 3, 4567 and 0, and "5.1" sets only major and
		 * minor, leaving build and revision null. A null or empty string leaves all four fields
		 * null.
		 */
		public Version(String version)
		{
			if (version != null && version.length() != 0)
			{
				// Ignore any characters that aren't digits
				String[] versionParts = version.split("\\D+");

				if (versionParts.length > 0)
					major = Integer.parseInt(versionParts[0]);

				if (versionParts.length > 1)
					minor = Integer.parseInt(versionParts[1]);

				if (versionParts.length > 2)
					build = Integer.parseInt(versionParts[2]);

				if (versionParts.length > 3)
					revision = Integer.parseInt(versionParts[3]);
			}
		}

		/**
		 * Compares the same four fields that hashCode combines. Add or remove a field in both
		 * places together.
		 */
		@Override
		public boolean equals(Object obj)
		{
			Version otherVersion = Extensions.as(obj, Version.class);

			return otherVersion != null
				&& Extensions.equals(otherVersion.major, major)
				&& Extensions.equals(otherVersion.minor, minor)
				&& Extensions.equals(otherVersion.build, build)
				&& Extensions.equals(otherVersion.revision, revision);
		}

		@Override
		public int hashCode()
		{
			return Extensions.getCombinedHashCode(0, major, minor, build, revision);
		}

		@Override
		public String toString()
		{
			return String.format("%d.%d.%d.%d", major, minor, build, revision);
		}
	}

	@Message(87)
	public static class LocalAddressMessage
	{
		public ByteArraySegment ipAddress;

		public LocalAddressMessage() {}

		public LocalAddressMessage(ByteArraySegment ipAddress)
		{
			this.ipAddress = ipAddress;
		}
	}
}
