package com.zalsalor;

import java.io.File;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.UUID;

public class Constants {
	public static final int ByteSizeBits = 8;
	public static final int IntSizeBytes = 4;
	public static final int MillisecondsPerSecond = 1000;
	/**
	 * 1024 * 1024.
	 */
	public static final int BytesPerMegaByte = 1048576;
	public static final int GeneralRetrySleepMilliseconds = 30000;
	public static final int MinRetrySleepMilliseconds = 2000;
	/**
	 * Starting from the 2000 ms minimum, each step multiplies by 1.5, giving 3000 ms and then 4500
	 * ms.
	 */
	public static final float SuccessiveRetryTimeMultiplier = 1.5F;
	public static final int SuccessfulConnectionThresholdMilliseconds = 30000;
	public static final int ProtocolVersion = 28;
	/**
	 * 1000 / 100 = 10 ms.
	 */
	public static final int ClientTimerIntervalMilliseconds = 10;
	public static final float SuccessiveRetryTimeMultiplierRandomVariance = 0.1F;
	public static final int MinPingIntervalMilliseconds = 25000;
	public static final int DefaultPingIntervalMilliseconds = 120000;
	public static final int MaxTrackConnectionCount = 100;
	public static final int ScreenCapturerTileSize = 32;
	public static final int ScreenRendererMaxQueueSizeBeforeEnqueueBlocks = 1000;
	public static final int MaxTilesWidth = 40;
	public static final int NormalTilesPerCapture = 60;
	public static final int MaxTilesPerCapture = 300;
	public static final int CaptureMaxQueueDepth = 20;
	public static final int CursorIntervalMilliseconds = 50;
	/**
	 * NoPadding: every buffer passed to this cipher must be a whole number of 16-byte AES blocks,
	 * or the cipher throws.
	 */
	public static final String EncryptionAlgorithm = "AES/CBC/NoPadding";
	public static final String HMACAlgorithm = "HmacSHA256";
	public static final int MaxDefinableEncryptionKeyByteLength = 32;
	public static final int MaxUsableEncryptionKeyByteLength = 16;
	public static final int MinExplorerWindowRefreshIntervalMilliseconds = 1000;
	public static final int MaxExplorerWindowRefreshIntervalMilliseconds = 2000;
	public static final int SetAlwaysOnTopFalseIntervalMilliseconds = 2000;
	public static final int TryEnsureTrayIconRetryMilliseconds = 5000;
	public static final int DeriveBytesIterations = 100;
	/**
	 * Equals the AES block size, as CBC requires.
	 */
	public static final int EncryptionInitializationVectorByteLength = 16;
	public static final int EncryptionRandomLength = 32;
	public static final byte[] EmptyByteArray = new byte[0];
	/**
	 * 16 bytes larger than DataMessagePayloadSize.
	 */
	public static final int StreamBufferSize = 2912;
	public static final int DataMessagePayloadSize = 2896;
	public static final int ClientFlushDelayMilliseconds = 10;
	public static final int ClientFlushDelayThresholdMilliseconds = 2;
	public static final int ClientSocketReadTimeoutMilliseconds = 20000;
	public static final int ColorBandCount = 3;
	/**
	 * The weights add up to 1.0, so the weighted sum of three 0-255 bands stays in 0-255. The
	 * length must match ColorBandCount.
	 */
	public static final double[] ColorMultipliersRgb = {0.3, 0.59, 0.11};
	/**
	 * The three button bits combined: 1048576 | 2097152 | 4194304 = 7340032.
	 */
	public static final int MouseButtonMask = 7340032;
	public static final int WindowsMouseButtonLeft = 1048576;
	public static final int WindowsMouseButtonMiddle = 4194304;
	public static final int WindowsMouseButtonRight = 2097152;
	/**
	 * Bit 17 (1 << 17).
	 */
	public static final int MacKeyboardEventFlagMaskForShiftKey = 131072;
	public static final int MacVirtualKeyCodeForShiftKey = 56;
	public static final int MacVirtualKeyCodeForCapsLockKey = 57;
	public static final int NetworkAddressMaxByteLength = 16;
	public static final int HorizontalGapBetweenJComponents = 10;
	public static final int VerticalGapBetweenJComponents = 10;
	public static final long DeclareUserActiveAfterScreenLockIntervalMillis = 4000;
	public static final double EncoderCompressionVarianceWeight = 0.25;
	public static final double EncoderCompressionAverageWeight = 0.125;
	public static final double EncoderUsePhotoThreshold = 0.1;
	public static final double EncoderUseFlatThreshold = 0.07;
	public static final int EncoderStopExpansionTileCount = 200;
	public static final int CanvasFlushIntervalMilliseconds = 200;
	public static final boolean AudioCapturerSigned = true;
	public static final boolean AudioRendererSigned = false;
	/**
	 * The renderer is unsigned, so silence is the midpoint 128, stored in a Java byte as -128.
	 * Capture is signed, so the same level differs by 128 between the two formats.
	 */
	public static final byte AudioRendererSilentValue = -128;
	public static final boolean AudioIsBigEndian = false;
	public static final int AudioChannels = 1;
	public static final int AudioSampleRate = 11025;
	public static final int AudioBytesPerSample = 1;
	/**
	 * 1 byte * 8 = 8 bits.
	 */
	public static final int AudioBitsPerSample = 8;
	/**
	 * AudioChannels * AudioBytesPerSample = 1 * 1.
	 */
	public static final int AudioFrameSizeBytes = 1;
	/**
	 * 11025 samples/s * 1 byte / 1000 = 11.025, truncated to 11.
	 */
	public static final int AudioBytesPerMillisecond = 11;
	/**
	 * AudioLineBufferLengthMilliseconds * AudioBytesPerMillisecond = 2000 * 11.
	 */
	public static final int AudioRenderLineBufferSize = 22000;
	/**
	 * Matches the half-range of 8-bit samples.
	 */
	public static final float AudioMaxSampleAmplitude = 128.0F;
	public static final int AudioLineBufferLengthMilliseconds = 2000;
	public static final int AudioDeviceCheckIntervalMilliseconds = 4000;
	public static final int AudioLineRendererInactiveMilliseconds = 30000;
	public static final int AudioSegmentMaxLengthMilliseconds = 45;
	public static final int AudioSegmentMinLengthMilliseconds = 35;
	public static final int AudioSegmentSoundLevelMinBlockLengthMilliseconds = 7;
	public static final int AudioJitterBufferMilliseconds = 100;
	public static final int AudioDiscontinuitySeparatorMilliseconds = 100;
	public static final int AudioSilenceLengthThresholdMilliseconds = 600;
	public static final float AudioDefaultNoiseFloor = 0.15F;
	public static final float AudioNoiseFloorIncreaseProportion = 0.01F;
	public static final float AudioNoiseFloorDecreaseProportion = 0.2F;
	public static final float AudioDefaultNoiseLevelStandardDeviation = 0.3F;
	public static final double AudioSilenceOpenThresholdStandardDeviationMultiplier = 2;
	public static final double AudioSilenceCloseThresholdStandardDeviationMultiplier = 1.75;
	public static final float AudioMinEffectiveNoiseLevelStandardDeviation = 0.03F;
	public static final int AudioSoundLevelSpanMilliseconds = 500;
	public static final float AudioDefaultVolume = 1.0F;
	public static final UUID EmptyUUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
	public static final long VirtualStreamReadTimeoutMilliseconds = 30000L;
	public static final int VirtualStreamMinBytesAhead = 262144;
	/**
	 * Twice VirtualStreamMinBytesAhead: 512 KiB against 256 KiB.
	 */
	public static final long VirtualStreamRequestBytesAhead = 524288L;
	public static final char VirtualFileDirectorySeparator = '/';
	public static final int RequestToolboxTimeoutMilliseconds = 5000;
	public static final int SocketConnectTimeoutMilliseconds = 5000;
	public static final int ClientFlushByteSizeThreshold = 1000;
	public static final String DefaultVersion = "10.0.0.0";
	public static final String WindowsClientFileName = "ZalsaLor.WindowsClient.exe";
	public static final String ProductName = "ZalsaLor";
	public static final String LogSourceName = "SC";
	/**
	 * The (float) casts store the float rounding of the value, so (float)0.33 widens to
	 * 0.33000001311302185. An entry never equals the double literal 0.33; matching code must use a
	 * tolerance.
	 */
	public static final double[] StandardZoomScales = {0.25, (float)0.33, 0.5, 0.75, 1.0, 1.5, 2.0, 3.0};
	public static final double[] GranularZoomScales = {0.25, (float)0.33, 0.5, (float)0.67, 0.75, (float)0.8, (float)0.9, 1.0, (float)1.1, 1.25, 1.5, 1.75, 2.0, 2.5, 3.0, 4.0, 5.0};
	public static final double[] StandardSpeakerVolumes = {0.0, (float)0.1, (float)0.2, (float)0.3, (float)0.4, (float)0.5, (float)0.6, (float)0.7, (float)0.8, (float)0.9, 1.0};
	public static final CoreSize ScreenPanelDefaultSize = new CoreSize(720, 480);
	public static final int DefaultCursorID = 32512;
	public static final int NotifySystemActivityIntervalMillis = 60000;
	public static final String ScreencapContentType = "image/jpeg";
	public static final String ScreencapImageFormatName = "jpg";
	public static final String PlaceholderContentType = "image/png";
	public static final String PlaceholderImageFormatName = "png";
	public static final String ScreencapMessageDigestAlgorithmName = "MD5";
	public static final String FingerprintAlgorithmName = "MD5";
	/**
	 * Every byte is 0xFF, giving the limited broadcast address 255.255.255.255.
	 */
	public static final byte[] LANBroadcastAddress = new byte[]{-1, -1, -1, -1};
	public static final long ClipboardPollIntervalMillis = 400;
	public static final long ClipboardGetContentsTimeoutMillis = 5000;
	public static final long ClipboardGetContentsWaitIntervalMillis = 100;
	/**
	 * One above Thread.NORM_PRIORITY (5); valid Java priorities run from 1 to 10.
	 */
	public static final int ThreadPriorityAboveNormal = 6;
	/**
	 * SimpleDateFormat holds mutable state. Threads sharing this one instance must not format with
	 * it at the same time.
	 */
	public static final DateFormat TraceTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
	public static final TraceSource ExceptionTraceSource = new TraceSource(Exception.class, true);
	public static final TraceSource DebugTraceSource = new TraceSource("Debug", true);
	/**
	 * The line break is a literal "\n", not the platform line separator.
	 */
	public static final String InvalidProgramArgumentsMessage = String.format("%s\n%s", "Invalid arguments passed to program.", "All arguments must be of the form: <MAIN_ACTION | MAIN_ACTION_ARGUMENT | ENABLE_TRACE | CLIENT_LAUNCH_PARAMETERS | JNLP_ATTACHMENTS>=<value>");
	/**
	 * US-ASCII and UTF-8 are charsets every Java platform must support, so these lookups do not
	 * fail during class initialization.
	 */
	public static final Charset CharsetASCII = Charset.forName("US-ASCII");
	public static final Charset CharsetUTF8 = Charset.forName("UTF-8");
	public static final String RelayUriScheme = "relay";
	public static final int ControlPanelPollMilliseconds = 200;
	/**
	 * Depends on the declaration order of AnnotationTool; reordering the enum changes the default.
	 */
	public static final Services.AnnotationTool DefaultAnnotationTool = Services.AnnotationTool.values()[0];
	public static final int LinuxMaxCapturePixels = 300000;
	/**
	 * Read once when the class loads; a later change to user.home has no effect here.
	 */
	public static final File UserHomeDirectory = new File(System.getProperty("user.home"));
	public static final TraceSource MacSetupPipeCommunicationTraceSource = new TraceSource("Setup Pipe Communication", true);
	public static final String MacRelativeLogDirectoryPath = "Library/Logs";
	/**
	 * 1000 * 60 * 10 = 600000 ms.
	 */
	public static final int MacInstructionalDialogDismissMilliseconds = 600000;
	public static final String TempDirectoryName = "Temp";
	public static final String ClientInPipeSuffix = "-in";
	public static final String ClientOutPipeSuffix = "-out";
	public static final int ClientServiceSleepQueueDepth = 100;
	public static final int ClientServiceSleepMilliseconds = 2;
	public static final int ClientServiceClientWaitMilliseconds = 15000;
	public static final int ClientServiceClientCheckInitialDelayMilliseconds = 5000;
	public static final int ClientServiceClientCheckIntervalMilliseconds = 5000;
	public static final String ClientArgumentHasService = "has_service";
	public static final String ApplicationTitleResourceName = "ApplicationTitle";
	public static final String ApplicationDirectoryNameResourceName = "ApplicationDirectoryName";
	public static final String LinuxDisplayEnvironmentVariableName = "DISPLAY";
	public static final String LinuxXauthorityEnvironmentVariableName = "XAUTHORITY";
	/**
	 * Character 27 is the ASCII ESC control character.
	 */
	public static final String LinuxTerminalEscapeCharacter = Character.toString((char)27);
	public static final String FileExtensionToolboxApp = "scapp";
	public static final int MouseControlMilliseconds = 1000;
	public static final int PanelHeadingLabelFontSize = 16;
	public static final float BlankWindowMessageFontSize = 48;
	public static final String BlankMonitorWindowGenericTitle = "BlankMonitorWindow";
	public static final String BlankWallpaperWindowGenericTitle = "BlankWallpaperWindow";
	/**
	 * ARGB layout with alpha in the top byte. OR with SetAlphaMask makes a color fully opaque; AND
	 * with ClearAlphaMask drops the alpha byte.
	 */
	public static final int FuchsiaRGB = 0x00FF00FF;
	/**
	 * Gives 0xFF000000, which is negative as an int. ClearAlphaMask is 0x00FFFFFF.
	 */
	public static final int SetAlphaMask = 0xFF000000;
	public static final int ClearAlphaMask = 0x00FFFFFF;
	public static final String TitleSeparator = " - ";
	public static final String CommandComponentSeparator = ":";
	public static final String DefaultWordSeparator = " ";
	public static final String SelectMonitorResolutionCommandArgumentSeparator = ";;";
	public static final char[] IllegalFileNameChars = {'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '"', ':'};
	public static final String EmptyString = "";
	public static final String LinuxMachineInfoParentDirectory = "/sys/devices/virtual/dmi/id";
	/**
	 * 24 * 3600000. This still fits in an int, but multiplying it by a day count greater than 24
	 * overflows unless the math is done in long.
	 */
	public static final int MillisecondsInDay = 86400000;
	/**
	 * 3600000. This still fits in an int.
	 */
	public static final int MillisecondsInHour = 3600000;
	public static final int MillisecondsInMinute = 60000;
	public static final int MinutesInHour = 60;
	public static final String NullString = null;
	public static final int YuvCodecStreamCount = 3;
	/**
	 * Decimal, not a power of two: about 3.8 MiB.
	 */
	public static final int LzmaDictionarySize = 4000000;
	public static final int WebPFastestEncodingMethod = 0;
	public static final float WebPQualityFactorForEncoding = 80;
	public static final String MaxRetrySleepMillisecondsKey = "MaxRetrySleepMilliseconds";
	public static final String FilesDirectoryKey = "FilesDirectory";
	public static final String SuspendControlAtStartupKey = "SuspendControlAtStartup";
	public static final String ClientLaunchParametersConstraintKey = "ClientLaunchParametersConstraint";
	public static final int ScreenCapturingPermissionStatusCodeGranted = 0;
	public static final int ScreenCapturingPermissionStatusCodeNotGranted = -1;
	public static final int ScreenCapturingPermissionStatusCodeUnknown = -2;
	public static final int CanTriggerScreenCapturingPermissionRequestPromptPreferenceValueYes = 0;
	public static final int CanTriggerScreenCapturingPermissionRequestPromptPreferenceValueNo = -1;
	public static final int CanTriggerScreenCapturingPermissionRequestPromptPreferenceValueUnknown = -2;
	public static final String ClientConnectionLimitPerPeriodBeforeMaxWaitKey = "ClientConnectionLimitPerPeriodBeforeMaxWait";
	public static final int MaxNetworkUnreachableRetrySleepMilliseconds = 30000;

	public static final String BlankMonitorMessageFormat = "%s";

	public static final String ConsentHostConsentButtonText = "Consent to Control";
	public static final String ConsentHostRefuseButtonText = "Refuse Control";

	public static final String ApplicationTitle = "ZalsaLor";
	public static final String ApplicationTitleClient = "ZalsaLor Client";

	public static final String UnderControlBannerTextFormat = "Your computer is being controlled by %s";
}
