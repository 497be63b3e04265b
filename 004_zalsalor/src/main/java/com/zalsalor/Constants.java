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
  public static final int BytesPerMegaByte = 1024 * 1024;

  public static final int GeneralRetrySleepMilliseconds = 30 * MillisecondsPerSecond;
  public static final int MinRetrySleepMilliseconds = 2 * MillisecondsPerSecond;
  /**
   * Starting from the 2000 ms minimum, each step multiplies by 1.5, giving 3000 ms and then 4500
   * ms.
   */
  public static final float SuccessiveRetryTimeMultiplier = 1.5f;
  public static final int SuccessfulConnectionThresholdMilliseconds = 30 * MillisecondsPerSecond;
  /**
   * 1000 / 100 = 10 ms.
   */
  public static final int ClientTimerIntervalMilliseconds = MillisecondsPerSecond / 100;
  public static final int ScreenCapturerTileSize = 32;
  public static final int ScreenRendererMaxQueueSizeBeforeEnqueueBlocks = 1000;
  public static final int MaxTilesWidth = 40;

  public static final int NormalTilesPerCapture = 60;
  public static final int MaxTilesPerCapture = 300;
  public static final int CaptureMaxQueueDepth = 20;
  public static final int CursorIntervalMilliseconds = 50;

  /**
   * NoPadding means CBC input must already be a multiple of the 16-byte AES block.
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
   * Equals the AES block size, which CBC requires for its IV.
   */
  public static final int EncryptionInitializationVectorByteLength = 16;
  public static final int EncryptionRandomLength = 32;
  public static final byte[] EmptyByteArray = new byte[0];
  public static final int StreamBufferSize = 2912;
  /**
   * This is 16 bytes less than StreamBufferSize (2912).
   */
  public static final int DataMessagePayloadSize = 2896;
  public static final int ClientFlushDelayMilliseconds = 10;
  public static final int ClientFlushDelayThresholdMilliseconds = 2;
  public static final int ColorBandCount = 3;
  /**
   * The three weights sum to 1.0, so a weighted gray stays within the input range.
   */
  public static final double[] ColorMultipliersRgb = new double[] { 0.3, 0.59, 0.11 };
  /**
   * Equals left | right | middle: 1048576 + 2097152 + 4194304 = 7340032.
   */
  public static final int MouseButtonMask = 7340032;
  public static final int WindowsMouseButtonLeft = 1048576;
  public static final int WindowsMouseButtonMiddle = 4194304;
  public static final int WindowsMouseButtonRight = 2097152;
  public static final int MacKeyboardEventFlagMaskForShiftKey = 131072;
  public static final int MacVirtualKeyCodeForShiftKey = 56;
  public static final int NetworkAddressMaxByteLength = 16;
  public static final int HorizontalGapBetweenJComponents = 10;
  public static final long DeclareUserActiveAfterScreenLockIntervalMillis = 4000;
  public static final double EncoderCompressionVarianceWeight = 0.25;
  public static final double EncoderCompressionAverageWeight = 0.125;
  public static final double EncoderUsePhotoThreshold = 0.1;
  public static final double EncoderUseFlatThreshold = 0.07;
  public static final int EncoderStopExpansionTileCount = 200;
  public static final int CanvasFlushInterval = 200;
  public static final boolean AudioCapturerSigned = true;
  public static final boolean AudioRendererSigned = false;
  /**
   * The renderer is unsigned, so byte -128 (0x80) is the 8-bit midpoint, which is silence.
   */
  public static final byte AudioRendererSilentValue = -128;
  public static final boolean AudioIsBigEndian = false;
  public static final int AudioChannels = 1;
  public static final int AudioSampleRate = 11025;
  public static final int AudioBytesPerSample = 1;
  /**
   * 1 byte * 8 = 8 bits.
   */
  public static final int AudioBitsPerSample = AudioBytesPerSample * ByteSizeBits;
  public static final int AudioFrameSizeBytes = AudioChannels * AudioBytesPerSample;
  /**
   * 11025 * 1 / 1000 = 11 after integer division. The .025 is dropped, so any duration computed
   * from this value runs slightly short.
   */
  public static final int AudioBytesPerMillisecond = AudioSampleRate * AudioFrameSizeBytes / MillisecondsPerSecond;
  /**
   * 11 * 2000 = 22000 bytes, about two seconds of audio.
   */
  public static final int AudioRenderLineBufferSize = AudioBytesPerMillisecond * 2000;
  /**
   * Matches the half-range of 8-bit samples.
   */
  public static final float AudioMaxSampleAmplitude = 128f;
  public static final int AudioLineBufferLengthMilliseconds = 2000;
  public static final int AudioDeviceCheckIntervalMilliseconds = 4000;
  public static final int AudioLineRendererInactiveMilliseconds = 30000;
  public static final int AudioSegmentMaxLengthMilliseconds = 45;
  public static final int AudioSegmentMinLengthMilliseconds = 35;
  public static final int AudioSegmentSoundLevelMinBlockLengthMilliseconds = 7;
  public static final int AudioJitterBufferMilliseconds = 100;
  public static final int AudioDiscontinuitySeparatorMilliseconds = 100;
  public static final int AudioSilenceLengthThreshholdMilliseconds = 600;
  public static final float AudioDefaultNoiseFloor = 0.15f;
  public static final float AudioNoiseFloorIncreaseProportion = 0.01f;
  public static final float AudioNoiseFloorDecreaseProportion = 0.2f;
  public static final float AudioDefaultNoiseLevelStandardDeviation = 0.3f;
  public static final double AudioSilenceOpenThresholdStandardDeviationMultiplier = 2;
  public static final double AudioSilenceCloseThresholdStandardDeviationMultiplier = 1.75;
  public static final float AudioMinEffectiveNoiseLevelStandardDeviation = 0.03f;
  public static final int AudioSoundLevelSpanMilliseconds = 500;
  public static final float AudioDefaultVolume = 1f;
  public static final UUID EmptyUUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
  public static final long VirtualStreamReadTimeoutMilliseconds = 30 * MillisecondsPerSecond;
  /**
   * 262144 bytes. The request-ahead below is 524288 bytes.
   */
  public static final int VirtualStreamMinBytesAhead = 256 * 1024;
  public static final long VirtualStreamRequestBytesAhead = 512 * 1024;
  public static final char VirtualFileDirectorySeparator = '/';
  public static final int RequestToolboxTimeoutMilliseconds = 5 * MillisecondsPerSecond;
  public static final int SocketConnectTimeoutMilliseconds = 5 * MillisecondsPerSecond;
  public static final int ClientFlushByteSizeThreshold = 1000;
  public static final String DefaultVersion = "10.0.0.0";
  public static final String WindowsClientFileName = "ZalsaLor.WindowsClient.exe";
  public static final String ProductName = "ZalsaLor";
  public static final String LogSourceName = "SC";
  /**
   * Entries written as float literals, such as 0.33f, widen to doubles that are not exactly 0.33,
   * so an exact comparison against 0.33 will not match them.
   */
  public static final double[] StandardZoomScales = new double[] { 0.25, 0.33f, 0.5, 0.75, 1, 1.5, 2, 3 };
  public static final double[] GranularZoomScales = new double[] { 0.25, 0.33f, 0.5, 0.67f, 0.75, 0.8f, 0.9f, 1, 1.1f, 1.25, 1.5, 1.75, 2, 2.5, 3, 4, 5 };
  public static final double[] StandardSpeakerVolumes = new double[] { 0, 0.1f, 0.2f, 0.3f, 0.4f, 0.5, 0.6f, 0.7f, 0.8f, 0.9f, 1 };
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
   * All bytes 0xFF, that is 255.255.255.255.
   */
  public static final byte[] LANBroadcastAddress = new byte[] { -1, -1, -1, -1 };
  public static final long ClipboardPollIntervalMillis = 400;
  public static final long ClipboardGetContentsTimeoutMillis = 5000;
  public static final long ClipboardGetContentsWaitIntervalMillis = 100;
  public static final int ThreadPriorityAboveNormal = 6;
  /**
   * SimpleDateFormat holds mutable state. Threads sharing this one instance must not format with
   * it at the same time.
   */
  public static final DateFormat TraceTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
  public static final TraceSource ExceptionTraceSource = new TraceSource(Exception.class, true);
  public static final TraceSource DebugTraceSource = new TraceSource("Debug", true);
  public static final String InvalidProgramArgumentsMessage = String.format("%s\n%s", "Invalid arguments passed to program.", "All arguments must be of the form: <MAIN_ACTION | MAIN_ACTION_ARGUMENT | ENABLE_TRACE | CLIENT_LAUNCH_PARAMETERS | JNLP_ATTACHMENTS>=<value>");
  public static final Charset CharsetASCII = Charset.forName("US-ASCII");
  public static final Charset CharsetUTF8 = Charset.forName("UTF-8");
  public static final String RelayUriScheme = "relay";
  public static final int ControlPanelPollMilliseconds = 200;
  /**
   * The default depends on enum declaration order, so reordering AnnotationTool changes it.
   */
  public static final Services.AnnotationTool DefaultAnnotationTool = Services.AnnotationTool.values()[0];
  public static final int LinuxMaxCapturePixels = 300000;
  /**
   * Read once when the class loads. Later changes to user.home are not seen.
   */
  public static final File UserHomeDirectory = new File(System.getProperty("user.home"));
  public static final TraceSource MacSetupPipeCommunicationTraceSource = new TraceSource("Setup Pipe Communication", true);
  public static final String MacRelativeLogDirectoryPath = "Library/Logs";
  /**
   * 1000 * 60 * 10 = 600000 ms.
   */
  public static final int MacGrantAccessibilityPermissionsInstructionalDialogDismissMilliseconds = MillisecondsPerSecond * 60 * 10;
  public static final String TempDirectoryName = "Temp";
  public static final String ClientInPipeSuffix = "-in";
  public static final String ClientOutPipeSuffix = "-out";
  public static final int ClientServiceSleepQueueDepth = 100;
  public static final int ClientServiceSleepMilliseconds = 2;
  public static final int ClientServiceClientWaitMilliseconds = 15 * MillisecondsPerSecond;
  public static final int ClientServiceClientCheckIntervalMilliseconds = 5 * MillisecondsPerSecond;
  public static final String ClientArgumentHasService = "has_service";
  public static final String ApplicationTitleResourceName = "ApplicationTitle";
  public static final String ApplicationDirectoryNameResourceName = "ApplicationDirectoryName";
  public static final String LinuxDisplayEnvironmentVariableName = "DISPLAY";
  public static final String LinuxXauthorityEnvironmentVariableName = "XAUTHORITY";
  /**
   * ASCII 27, ESC.
   */
  public static final String LinuxTerminalEscapeCharacter = Character.toString((char) 27);
  public static final String FileExtensionToolboxApp = "scapp";
  public static final int MouseControlMillisecondCount = 1000;
  public static final int PanelHeadingLabelFontSize = 16;
  public static final float BlankWindowMessageFontSize = 48;
  public static final String BlankWindowGenericTitle = "BlankWindow";
  public static final int FuchsiaRGB = 0xff00ff;
  /**
   * Gives 0xFF000000, which is negative as an int. ClearAlphaMask is 0x00FFFFFF.
   */
  public static final int SetAlphaMask = 0xff << 24;
  public static final int ClearAlphaMask = ~SetAlphaMask;
  public static final String TitleSeparator = " - ";
  public static final String CommandComponentSeparator = ":";
  public static final char[] IllegalFileNameChars = new char[] { '/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':' };
  public static final String EmptyString = "";
  public static final String LinuxMachineInfoParentDirectory = "/sys/devices/virtual/dmi/id";
  /**
   * 3600000. This still fits in an int.
   */
  public static final int MillisecondsInHour = MillisecondsPerSecond * 60 * 60;
  public static final int MillisecondsInMinute = MillisecondsPerSecond * 60;
  public static final int MinutesInHour = 60;
  public static final String NullString = null;
  public static final int YuvCodecStreamCount = 3;
  public static final int LzmaDictionarySize = 4000000;
  public static final int WebPFastestEncodingMethod = 0;
  public static final float WebPQualityFactorForEncoding = 80;
  public static final String MaxRetrySleepMillisecondsKey = "MaxRetrySleepMilliseconds";
  public static final String FilesDirectoryKey = "FilesDirectory";
  public static final String SuspendControlAtStartupKey = "SuspendControlAtStartup";

}
