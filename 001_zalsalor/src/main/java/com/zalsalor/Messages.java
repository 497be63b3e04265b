package com.zalsalor;

import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.UUID;

public final class Messages
{
	private Messages() {}

	public enum SegmentPosition
	{
		FIRST,
		LAST,
		MIDDLE
	}

	/**
	 * Sound, screen and cursor each have a boundary-marked base carrying a stream id. Their
	 * concrete data messages extend these bases.
	 */
	@CaptureStreamBoundaryMessage
	@Message(106)
	public static class SoundStreamInfoMessage extends SoundMessage
	{
		public UUID serverPopulatedConnectionID;

		/**
		 * Leaves streamID null.
		 */
		public SoundStreamInfoMessage() {}

		/**
		 * Stores the stream id given, boxed into the inherited field.
		 */
		public SoundStreamInfoMessage(int streamID)
		{
			this.streamID = streamID;
		}
	}

	@Message(107)
	public static class SoundDataMessage extends SoundMessage
	{
		@Order(0)
		public SegmentPosition segmentPosition;

		@Order(1)
		public Integer frameCount;

		@Order(2)
		public ByteArraySegment frameData;

		@Override
		public String toString()
		{
			return "Sound message: id: " + streamID + "; position: " + segmentPosition + "; frame count: " + frameCount + "; frame data: " + frameData;
		}
	}

	/**
	 * Bit flags combined with OR. For example, Ctrl with Alt gives 2 | 4 = 6. Unknown is a single
	 * bit far above the others, so it never collides with them.
	 */
	public interface KeyModifiers
	{
		int Shift = 1;
		int Ctrl = 2;
		int Alt = 4;
		int Win = 8;
		int Unknown = 0x8000000;
	}

	/**
	 * Bit flags in the same style as KeyModifiers. For example, Caps and Num both on give 1 | 2 =
	 * 3.
	 */
	public interface KeyLocks
	{
		int Caps = 1;
		int Num = 2;
		int Scroll = 4;
		int Unknown = 0x8000000;
	}

	@Message(77)
	public static class KeyboardMessage extends InputMessage
	{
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

		/// <seealso cref="KeyModifiers" />
		@Order(6)
		public Integer modifiersDown;

		/// <seealso cref="KeyLocks" />
		@Order(7)
		public Integer locksActive;

		@Order(8)
		public Boolean upOrDown;
	}

	@Message(97)
	public static class ClientHelloMessage1 extends HelloMessage
	{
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
	public static class ClientHelloMessage2 extends ClientHelloMessage1
	{
		@Order(0)
		public ByteArraySegment routerOverriddenNetworkAddress;

		@Order(1)
		public ByteArraySegment clientMachineCookie;
	}

	@Message(84)
	public static class CreateSessionMessage5 extends CreateSessionMessage4
	{
		public String[] customPropertyValues;

		public CreateSessionMessage5() {}

		/**
		 * Stores the customPropertyValues reference as passed, not a copy.
		 */
		public CreateSessionMessage5(UUID sessionID, ProcessType processType, String name, String[] customPropertyValues)
		{
			this.sessionID = sessionID;
			this.processType = processType;
			this.name = name;
			this.customPropertyValues = customPropertyValues;
		}
	}

	@Message(86)
	public static class GuestInfoMessage
	{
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

	@Message(85)
	public static class RequestGuestInfoMessage extends HandshakeMessage
	{
		@Order(0)
		public ByteArraySegment currentScreenshotContentHash;

		@Order(1)
		public Integer screenshotMaxScalePercent;

		@Order(2)
		public Integer screenshotMaxPixelCount;
	}

	@Message(88)
	public static class WakeTokenMessage
	{
		public ByteArraySegment wakeToken;
	}

	public enum GuestInfoAttribute
	{
		CREDENTIALS_STORED
	}

	public static class HelloMessage extends HandshakeMessage
	{
		public ByteArraySegment random;
	}

	@Message(98)
	public static class ServerHelloMessage extends HelloMessage
	{

	}

	@Message(96)
	public static class PingMessage extends HandshakeMessage
	{
		/**
		 * Every new instance gets its own random id at construction.
		 */
		public UUID pingID = UUID.randomUUID();
	}

	public static abstract class InitiateSessionMessage extends HandshakeMessage
	{
		@Order(0)
		public UUID sessionID;

		@Order(1)
		public ProcessType processType;
	}

	public static abstract class ConnectSessionMessage extends InitiateSessionMessage
	{

	}

	@Message(55)
	public static class CreateSessionMessage4 extends CreateSessionMessage
	{
		public String name;
	}

	@Message(54)
	public static class ConnectSessionMessage4 extends ConnectSessionMessage
	{
		public ByteArraySegment accessToken;

		public ConnectSessionMessage4() {}

		/**
		 * Sets the two inherited fields and then the token.
		 */
		public ConnectSessionMessage4(UUID sessionID, ProcessType processType, ByteArraySegment accessToken)
		{
			this.sessionID = sessionID;
			this.processType = processType;
			this.accessToken = accessToken;
		}
	}

	@Message(71)
	public static class ConnectSessionMessage5 extends ConnectSessionMessage4
	{
		public String participantName;

		public ConnectSessionMessage5() {}

		/**
		 * The super call sets session, process type and access token. Only participantName is
		 * added here.
		 */
		public ConnectSessionMessage5(UUID sessionID, ProcessType processType, ByteArraySegment accessToken, String participantName)
		{
			super(sessionID, processType, accessToken);

			this.participantName = participantName;
		}
	}

	@Message(2)
	public static class SessionKeyInvalidMessage extends HandshakeMessage
	{

	}

	/**
	 * Groups the waiting replies, which are the not-licensed and already-connected messages.
	 */
	public static abstract class SessionWaitingMessage extends HandshakeMessage
	{

	}

	@Message(28)
	public static class SessionNotLicensedMessage extends SessionWaitingMessage
	{

	}

	@Message(3)
	public static class SessionAlreadyConnectedMessage extends SessionWaitingMessage
	{

	}

	/**
	 * Groups the replies for access token invalid, force disconnect and session ended.
	 */
	public static abstract class SessionInvalidMessage extends HandshakeMessage
	{

	}

	@Message(51)
	public static class SessionAccessTokenInvalidMessage extends SessionInvalidMessage
	{

	}

	@Message(70)
	public static class SessionForceDisconnectedMessage extends SessionInvalidMessage
	{

	}

	@Message(10)
	public static class SessionEndedMessage extends SessionInvalidMessage
	{

	}

	public static abstract class CreateSessionMessage extends InitiateSessionMessage
	{

	}

	@Message(110)
	public static class ScreenDataMessage extends ScreenMessage
	{
		public ByteArraySegment data;
	}

	@Message(109)
	public static class ScreenRegionStartMessage extends ScreenMessage
	{
		@Order(0)
		public CoreRect bounds;

		@Order(1)
		public Integer codecID;
	}

	/**
	 * Base for screen messages that carry a stream id. ScreenDataMessage, ScreenRegionStartMessage
	 * and DesktopSizeMessage inherit its streamID.
	 */
	@CaptureStreamBoundaryMessage
	@Message(108)
	public static class ScreenMessage extends CaptureStreamMessage
	{
		public ScreenMessage() {}

		/**
		 * Stores the stream id given.
		 */
		public ScreenMessage(int streamID)
		{
			this.streamID = streamID;
		}
	}

	@Message(105)
	public static class DesktopSizeMessage extends ScreenMessage
	{
		public CoreRect[] monitorVirtualBounds;

		@Override
		public String toString()
		{
			// Arrays.toString prints "null" when monitorVirtualBounds is null.
			return "DesktopSize: " + Arrays.toString(monitorVirtualBounds);
		}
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

	@Message(116)
	public static class RequestPrintersMessage extends PrintMessage
	{

	}

	@Message(117)
	public static class PrintersMessage extends PrintMessage
	{
		@Order(0)
		public UUID serverPopulatedConnectionID;

		@Order(1)
		public String serverPopulatedParticipantName;

		@Order(2)
		public PrinterInfo[] printers;

		@Override
		public String toString()
		{
			// Prints "null" when printers is null.
			return "Printers: " + Arrays.toString(printers);
		}
	}

	public static class PrinterInfo
	{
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
		public String toString()
		{
			// Shows the id with its known generic formats. displayName, hardwareID and
			// knownCompatibleDriverNames are left out.
			return printerID + " (" + Arrays.toString(knownGenericFormats) + ")";
		}
	}

	public static abstract class CaptureStreamMessage
	{
		public Integer streamID;
	}

	@Message(74)
	public static class EndPointConfigurationMessage extends ClientLaunchParameters
	{
		@Order(0)
		public Version clientVersion;

		@Order(1)
		public ClientType clientType;
	}

	public static class SessionConnectionInfo
	{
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
		public boolean equals(Object obj)
		{
			SessionConnectionInfo other = Extensions.as(obj, SessionConnectionInfo.class);

			return other != null
				&& Extensions.equals(other.connectionID, connectionID)
				&& Extensions.equals(other.processType, processType)
				&& Extensions.equals(other.participantName, participantName)
				&& Extensions.equals(other.attributes, attributes)
				&& Extensions.equals(other.color, color);
		}

		@Override
		public int hashCode()
		{
			return Extensions.getCombinedHashCode(0, connectionID, processType, participantName, attributes, color);
		}
	}

	/**
	 * Base for cursor messages. The position messages extend it and inherit streamID.
	 */
	@CaptureStreamBoundaryMessage
	@Message(111)
	public static class CursorMessage extends CaptureStreamMessage
	{
		public CursorMessage() {}

		/**
		 * Stores the stream id given.
		 */
		public CursorMessage(int streamID)
		{
			this.streamID = streamID;
		}
	}

	@Message(112)
	public static class CursorPositionMessage extends CursorMessage
	{
		@Order(0)
		public CorePoint position;

		@Order(1)
		public Integer cursorID;
	}

	@Message(113)
	public static class StandardCursorPositionMessage extends CursorPositionMessage
	{
		public Integer standardCursorID;
	}

	@Message(114)
	public static class CustomCursorPositionMessage extends CursorPositionMessage
	{
		@Order(0)
		public ByteArraySegment colorImage;

		@Order(1)
		public ByteArraySegment maskImage;

		@Order(2)
		public CorePoint hotSpot;
	}

	public enum ClientType
	{
		UNKNOWN,
		DOT_NET_WIN_FORMS,
		JAVA_SWING,
		JAVA_ANDROID,
		MONO_TOUCH_IOS,
	}

	public enum PrintFormat
	{
		UNKNOWN_NATIVE,
		POSTSCRIPT,
		PCL,
		OPEN_XPS,
		MICROSOFT_XPS
	}

	@Message(122)
	public static class SessionInfoMessage extends HandshakeMessage
	{
		@Order(0)
		public AnnotationMode annotationMode;

		@Order(1)
		public Integer screenCodecID;

		@Order(2)
		public Integer soundCodecID;

		@Order(3)
		public UUID currentConnectionID;

		/**
		 * Starts empty rather than null, so a freshly built message already has a usable array and
		 * set.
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
		 * Compares connections element by element and in order, so the same connections in a
		 * different order are not equal. Each element is compared through
		 * SessionConnectionInfo.equals.
		 */
		@Override
		public boolean equals(Object obj)
		{
			SessionInfoMessage other = Extensions.as(obj, SessionInfoMessage.class);

			return other != null
				&& Extensions.equals(other.screenQualityLevel, screenQualityLevel)
				&& Extensions.equals(other.soundCaptureMode, soundCaptureMode)
				&& Extensions.equals(other.attributes, attributes)
				&& Extensions.equals(other.title, title)
				&& Extensions.equals(other.screenCodecID, screenCodecID)
				&& Extensions.equals(other.soundCodecID, soundCodecID)
				&& Extensions.equals(other.currentConnectionID, currentConnectionID)
				&& Extensions.equals(other.annotationMode, annotationMode)
				&& Arrays.equals(connections, other.connections);
		}

		@Override
		public int hashCode()
		{
			// Folds the connections array into one nested hash first, so it sits as a single
			// component next to the scalar fields. Keep the field list in step with equals.
			return Extensions.getCombinedHashCode(0, screenQualityLevel, soundCaptureMode, attributes, title, screenCodecID, soundCodecID, currentConnectionID, annotationMode, Extensions.getCombinedHashCode(0, (Object[])connections));
		}
	}

	public enum SessionInfoAttribute
	{
		MONITOR_BLANKED,
		INPUT_BLOCKED
	}

	/**
	 * The int each constant returns differs from its ordinal. Disabled is -1 although its ordinal
	 * is 0, so editing these numbers changes the values the enum reports.
	 */
	public enum SoundCaptureMode implements CustomIntValuedEnum
	{
		Disabled(-1),
		Silent(0),
		Speakers(1),
		HostMicrophone(2),
		AllMicrophones(3);

		private int serializedValue;

		SoundCaptureMode(int serializedValue)
		{
			this.serializedValue = serializedValue;
		}

		@Override
		public int getIntValue()
		{
			return serializedValue;
		}
	}

	public enum ControlConnectionAction
	{
		FORCE_DISCONNECT,
		STOP_CAPTURE,
		REQUEST_CAPTURE
	}

	public static abstract class SoundMessage extends CaptureStreamMessage
	{

	}

	@Message(100)
	public static class ClientAnnotationMessage
	{
		@Order(0)
		public AnnotationOperationType operationType;

		@Order(1)
		public AnnotationShape shape;

		@Order(2)
		public CorePoint[] points;

		@Order(3)
		public Integer strokeThickness;

		public ClientAnnotationMessage() {}

		public ClientAnnotationMessage(AnnotationOperationType operationType, AnnotationShape shape, CorePoint[] points, Integer strokeThickness)
		{
			this.operationType = operationType;

			this.shape = shape;
			this.points = points;
			this.strokeThickness = strokeThickness;
		}

		/**
		 * Sets only the operation. Shape, points and strokeThickness stay null, and toString
		 * prints them as null.
		 */
		public ClientAnnotationMessage(AnnotationOperationType operationType)
		{
			this.operationType = operationType;
		}

		@Override
		public String toString()
		{
			return "Annotation: " + operationType + " " + shape + ", points: " + Arrays.toString(points) + ", strokeThickness: " + strokeThickness;
		}
	}

	public enum AnnotationOperationType
	{
		CLEAR,
		ADD,
		REMOVE
	}

	public enum AnnotationShape
	{
		LINE,
		RECTANGLE,
		ELLIPSE
	}

	/**
	 * Adds a colour to the fields of ClientAnnotationMessage.
	 */
	@Message(103)
	public static class AnnotationMessage extends ClientAnnotationMessage
	{
		public Integer color;
	}

	/**
	 * Extends ClientChatMessage, so text comes from the parent and these fields add the sender and
	 * colour.
	 */
	@Message(104)
	public static class ChatMessage extends ClientChatMessage
	{
		@Order(0)
		public String senderName;

		@Order(1)
		public Integer color;
	}

	@Message(23)
	public static class ClientChatMessage
	{
		@Order(0)
		public String text;

		public ClientChatMessage() {}

		public ClientChatMessage(String text)
		{
			this.text = text;
		}
	}

	@Message(17)
	public static class ClipboardTextMessage
	{
		public String text;
	}

	public enum SessionConnectionInfoAttribute
	{
		RENDER_SCREEN,
		RENDER_ANNOTATIONS,
		RENDER_SOUND,
		CAPTURE_SCREEN,
		CAPTURE_MICROPHONE_SOUND,
		CAPTURE_SPEAKERS_SOUND,
		INPUT_SENDER,
		INPUT_RECEIVER,
		FILE_TRANSFER,
		CAN_END_SESSION,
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
		CAPTURE_PRINT_JOB
	}

	@Message(126)
	public static class TextMessage extends InputMessage
	{
		public String text;

		public TextMessage() {}

		public TextMessage(String text)
		{
			this.text = text;
		}
	}

	public static class LogonSessionInfo
	{
		@Order(0)
		public String logonSessionID;

		@Order(1)
		public String displayName;

		public LogonSessionInfo() {}

		public LogonSessionInfo(String logonSessionID, String displayName)
		{
			this.logonSessionID = logonSessionID;
			this.displayName = displayName;
		}

		@Override
		public boolean equals(Object obj)
		{
			LogonSessionInfo other = Extensions.as(obj, LogonSessionInfo.class);

			return other != null
				&& Extensions.equals(other.logonSessionID, logonSessionID)
				&& Extensions.equals(other.displayName, displayName);
		}

		@Override
		public int hashCode()
		{
			return Extensions.getCombinedHashCode(0, logonSessionID, displayName);
		}

		@Override
		public String toString()
		{
			return String.format("LogonSessionInfo: %s (%s)", logonSessionID, displayName);
		}
	}

	@Message(6)
	public static class ViewportMessage
	{
		public CoreRect bounds;
	}

	@Message(30)
	public static class SetCaptureMessage
	{
		@Order(0)
		public Boolean captureScreen;

		@Order(1)
		public Boolean captureSound;

		@Order(2)
		public Boolean allowInput;

		public SetCaptureMessage() {}

		/**
		 * The allowControl argument is stored in allowInput.
		 */
		public SetCaptureMessage(boolean captureScreen, boolean captureSound, boolean allowControl)
		{
			this.captureScreen = captureScreen;
			this.captureSound = captureSound;
			this.allowInput = allowControl;
		}
	}

	@Message(19)
	public static class EndSessionMessage
	{

	}

	@Message(58)
	public static class ResetCaptureStateMessage
	{

	}

	@Message(35)
	public static class BlankMonitorMessage extends ControlMessage
	{
		public Boolean blankOrUnblank;

		public BlankMonitorMessage() {}

		public BlankMonitorMessage(boolean blankOrUnblank)
		{
			this.blankOrUnblank = blankOrUnblank;
		}
	}

	@Message(59)
	public static class BlockInputMessage extends ControlMessage
	{
		public Boolean blockOrUnblock;

		public BlockInputMessage() {}

		public BlockInputMessage(boolean blockOrUnblock)
		{
			this.blockOrUnblock = blockOrUnblock;
		}
	}

	@Message(26)
	public static class ScreenQualityLevelMessage extends ControlMessage
	{
		public ScreenQualityLevel level;

		public ScreenQualityLevelMessage() {}

		public ScreenQualityLevelMessage(ScreenQualityLevel level)
		{
			this.level = level;
		}
	}

	@Message(93)
	public static class SoundCaptureModeMessage extends ControlMessage
	{
		public SoundCaptureMode mode;

		public SoundCaptureModeMessage() {}

		public SoundCaptureModeMessage(SoundCaptureMode mode)
		{
			this.mode = mode;
		}
	}

	@Message(101)
	public static class AnnotationModeMessage extends ControlMessage
	{
		public AnnotationMode mode;

		public AnnotationModeMessage() {}

		public AnnotationModeMessage(AnnotationMode mode)
		{
			this.mode = mode;
		}
	}

	public enum AnnotationMode
	{
		Invisible,
		ViewOnly,
		HostDraw,
		AllDraw
	}

	@Message(120)
	public static class LogonSessionListMessage
	{
		@Order(0)
		public String currentLogonSessionID;

		@Order(1)
		public LogonSessionInfo[] selectableLogonSessions;

		/**
		 * Starts with an empty array rather than null.
		 */
		public LogonSessionListMessage()
		{
			this.selectableLogonSessions = new LogonSessionInfo[0];
		}

		/**
		 * Stores the given array reference as passed, so it may be null and later changes by the
		 * caller show through.
		 */
		public LogonSessionListMessage(String currentLogonSessionID, LogonSessionInfo[] selectableLogonSessions)
		{
			this.currentLogonSessionID = currentLogonSessionID;
			this.selectableLogonSessions = selectableLogonSessions;
		}
	}

	@Message(121)
	public static class LogonSessionMessage extends ControlMessage
	{
		public String logonSessionID;

		public LogonSessionMessage() {}

		public LogonSessionMessage(String logonSessionID)
		{
			this.logonSessionID = logonSessionID;
		}
	}

	@Message(75)
	public static class CredentialsActionMessage extends ControlMessage
	{
		public CredentialsAction action;

		public CredentialsActionMessage() {}

		public CredentialsActionMessage(CredentialsAction action)
		{
			this.action = action;
		}
	}

	public enum CredentialsAction
	{
		PROMPT_FOR_STORAGE,
		SEND_TO_SCREEN
	}

	@Message(127)
	public static class UpgradeClientMessage
	{
		public Version newVersion;
	}

	@Message(83)
	public static class ConsentResponseMessage extends ConsentMessage
	{
		@Order(0)
		public UUID connectionID;

		@Order(1)
		public Boolean consentOrRefuse;

		public ConsentResponseMessage() {}

		public ConsentResponseMessage(UUID connectionID, boolean consentOrRefuse)
		{
			this.connectionID = connectionID;
			this.consentOrRefuse = consentOrRefuse;
		}
	}

	@Message(123)
	public static class ResetConsentMessage extends ConsentMessage
	{

	}

	@Message(72)
	public static class EndPointStatusMessage
	{
		@Order(0)
		public EndPointStatus status;

		@Order(1)
		public Date statusTime;

		/**
		 * Defaults status to Stopped. statusTime stays null.
		 */
		public EndPointStatusMessage()
		{
			this.status = EndPointStatus.Stopped;
		}

		public EndPointStatusMessage(EndPointStatus status, Date statusTime)
		{
			this.status = status;
			this.statusTime = statusTime;
		}

		@Override
		public String toString()
		{
			// Shows only the status, not statusTime.
			return "EndPointStatus: " + status;
		}
	}

	@Message(73)
	public static class ErrorMessageMessage
	{
		public String message;

		public ErrorMessageMessage() {}

		public ErrorMessageMessage(String message)
		{
			this.message = message;
		}

		@Override
		public String toString()
		{
			return "ErrorMessage: " + message;
		}
	}

	@Message(90)
	public static class CommandMessage1
	{
		@Order(0)
		public String text;

		@Order(1)
		public Long maxResultCharacterCount;

		@Order(2)
		public Long runCommandKillAfterMilliseconds;
	}

	@Message(119)
	public static class CommandMessage2 extends CommandMessage1
	{
		public String interpreterPath;

		public CommandMessage2() {}

		/**
		 * Sets only the command text. The result-length limit, kill timeout and interpreterPath
		 * stay null.
		 */
		public CommandMessage2(String text)
		{
			this.text = text;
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

	public static class VirtualFileInfo
	{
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

	public static abstract class FileMessage
	{

	}

	@Message(41)
	public static class RequestVirtualStreamDataMessage extends VirtualStreamControlMessage
	{
		public Long requestedPosition;

		public RequestVirtualStreamDataMessage() {}

		/**
		 * The primitive position is boxed into requestedPosition, so a message built here never
		 * has a null position.
		 */
		public RequestVirtualStreamDataMessage(UUID streamID, long requestedPosition)
		{
			this.streamID = streamID;
			this.requestedPosition = requestedPosition;
		}
	}

	/**
	 * Groups the stream messages that request or release data, as opposed to the data message
	 * itself.
	 */
	public static abstract class VirtualStreamControlMessage extends VirtualStreamMessage
	{

	}

	@Message(42)
	public static class VirtualStreamDataMessage extends VirtualStreamMessage
	{
		public ByteArraySegment data;

		public VirtualStreamDataMessage() {}

		public VirtualStreamDataMessage(UUID streamID, ByteArraySegment data)
		{
			this.streamID = streamID;
			this.data = data;
		}
	}

	public static abstract class VirtualStreamMessage extends FileMessage
	{
		public UUID streamID;
	}

	@Message(40)
	public static class ReleaseVirtualStreamMessage extends VirtualStreamControlMessage
	{
		public ReleaseVirtualStreamMessage() {}

		public ReleaseVirtualStreamMessage(UUID streamID)
		{
			this.streamID = streamID;
		}
	}

	@Message(61)
	public static class TransferFilesMessage extends VirtualFilesMessage
	{
		public FileAction action;

		public TransferFilesMessage() {}

		public TransferFilesMessage(FileAction action, VirtualFileInfo[] files)
		{
			this.action = action;
			this.files = files;
		}
	}

	@Message(39)
	public static class ClipboardFilesMessage extends VirtualFilesMessage
	{

	}

	/**
	 * Shared by the file transfer, clipboard and drag-start messages, each carrying the same files
	 * array.
	 */
	public static abstract class VirtualFilesMessage extends FileMessage
	{
		public VirtualFileInfo[] files;
	}

	@Message(118)
	public static class PrintJobMessage extends PrintMessage
	{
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

	public static abstract class PrintMessage
	{

	}

	public static abstract class InputMessage
	{

	}

	@Message(13)
	public static class MouseMessage extends InputMessage
	{
		public CorePoint position;

		public MouseMessage() {}

		public MouseMessage(CorePoint position)
		{
			this.position = position;
		}

		@Override
		public String toString()
		{
			return String.format("Mouse at %s", position);
		}
	}

	@Message(15)
	public static class MouseWheelMessage extends MouseMessage
	{
		public Integer delta;

		public MouseWheelMessage() {}

		/**
		 * Position is set by the MouseMessage constructor before delta is assigned.
		 */
		public MouseWheelMessage(CorePoint position, int delta)
		{
			super(position);
			this.delta = delta;
		}
	}

	@Message(14)
	public static class MouseButtonMessage extends MouseMessage
	{
		@Order(0)
		public Integer button;

		@Order(1)
		public Boolean upOrDown;

		public MouseButtonMessage() {}

		/**
		 * Position is set by the MouseMessage constructor. The button and its state follow.
		 */
		public MouseButtonMessage(CorePoint position, int button, boolean upOrDown)
		{
			super(position);
			this.button = button;
			this.upOrDown = upOrDown;
		}

		/**
		 * upOrDown is unboxed here, so it must be set before toString is called, or a
		 * NullPointerException follows. A true value prints "up".
		 */
		@Override
		public String toString()
		{
			return String.format("Mouse button %d %s at %s", button, upOrDown ? "up" : "down", position);
		}
	}

	@Message(21)
	public static class RebootReconnectMessage extends ControlMessage
	{
		public Boolean safeMode;

		public RebootReconnectMessage() {}

		public RebootReconnectMessage(boolean safeMode)
		{
			this.safeMode = safeMode;
		}
	}

	@Message(82)
	public static class ControlConnectionActionMessage2 extends ControlMessage
	{
		@Order(0)
		public UUID connectionID;

		@Order(1)
		public ControlConnectionAction action;

		public ControlConnectionActionMessage2() {}

		public ControlConnectionActionMessage2(UUID connectionID, ControlConnectionAction action)
		{
			this.connectionID = connectionID;
			this.action = action;
		}
	}

	public static abstract class ControlMessage
	{

	}

	@Message(16)
	public static class SystemKeyCodeMessage extends ControlMessage
	{

	}

	@Message(69)
	public static class ReceiveFolderMessage extends FileMessage
	{

	}

	@Message(22)
	public static class ReceiveFilesMessage extends FileMessage
	{

	}

	@Message(38)
	public static class FileDragEffectMessage extends FileMessage
	{
		public Integer effect;
	}

	@Message(36)
	public static class FileDragStartMessage extends VirtualFilesMessage
	{

	}

	@Message(37)
	public static class FildDragActionMessage extends FileMessage
	{
		public Integer action;
	}

	@Message(62)
	public static class ToolboxMessage extends FileMessage
	{
		public ToolboxItem toolbox;
	}

	public static class ToolboxItem
	{
		@Order(0)
		public ByteArraySegment image;

		@Order(1)
		public String name;

		@Order(2)
		public Boolean isDirectory;

		/**
		 * Nests ToolboxItem entries under their parent, forming a tree.
		 */
		@Order(3)
		public ToolboxItem[] items;
	}

	@Message(63)
	public static class ToolboxOperationMessage extends FileMessage
	{
		@Order(0)
		public ToolboxOperation operation;

		@Order(1)
		public String path;

		@Order(2)
		public String originalPath;

		public ToolboxOperationMessage() {}

		public ToolboxOperationMessage(ToolboxOperation operation, String path, String originalPath)
		{
			this.operation = operation;
			this.path = path;
			this.originalPath = originalPath;
		}
	}

	public enum ToolboxOperation
	{
		RUN_TOOL,
		CREATE_DIRECTORY,
		MOVE,
		DELETE,
	}

	public abstract static class HandshakeMessage
	{

	}
}
