package com.zalsalor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * What the client needs of the platform it runs on, here a Unix-like one.
 */
public class OSToolkit {
    private static final OSToolkit instance = new OSToolkit();

    protected OSToolkit() {
    }

    public static OSToolkit getInstance() {
        return instance;
    }

    public int getProtocolVersion() {
        return Constants.ProtocolVersion;
    }

    /**
     * Settings come from the settings.properties resource shipped with the client; a system
     * property of the same name overrides a shipped value.
     */
    public ConfigurationSettingsProvider createConfigurationSettingsProvider() {
        final java.util.Properties settings = new java.util.Properties();
        try (InputStream stream = OSToolkit.class.getResourceAsStream("settings.properties")) {
            if (stream != null) {
                settings.load(stream);
            }
        } catch (IOException e) {
            Constants.ExceptionTraceSource.traceException(e);
        }
        return new ConfigurationSettingsProvider() {
            @Override
            protected String get(String configurationSetting) {
                return System.getProperty(configurationSetting, settings.getProperty(configurationSetting));
            }
        };
    }

    /**
     * Opens the client service's two named pipes at the base path of the ClientServicePipeBasePath
     * setting: the client reads the "-in" pipe and writes the "-out" pipe. Each open waits for the
     * service's end.
     */
    public Tuple.TuplePair<InputStream, OutputStream> connectToClientService() throws Exception {
        String basePath = ConfigurationSettingsProvider.getConfigurationSettingValue("ClientServicePipeBasePath");
        InputStream inputStream = new FileInputStream(basePath + Constants.ClientInPipeSuffix);
        return Tuple.create(inputStream, new FileOutputStream(basePath + Constants.ClientOutPipeSuffix));
    }

    /**
     * The interpreter (the shell when none is named) reads the command text from its standard
     * input, which passCommandToExecProcess writes.
     */
    public String[] getExecCommand(String interpreterPath, String commandText) {
        return new String[] { interpreterPath == null ? "/bin/sh" : interpreterPath };
    }

    public void passCommandToExecProcess(Process process, String commandText) throws IOException {
        try (Writer writer = new OutputStreamWriter(process.getOutputStream(), Constants.CharsetUTF8)) {
            writer.write(commandText);
            writer.write('\n');
        }
    }

    public void fallbackMakeFileExecutable(String absolutePath) {
        try {
            new ProcessBuilder("chmod", "+x", absolutePath).start().waitFor();
        } catch (Exception e) {
            Constants.ExceptionTraceSource.traceException(e);
        }
    }

    public void notifySystemOfUserActivity() {
        try {
            new ProcessBuilder("xdg-screensaver", "reset").start();
        } catch (IOException e) {
            // no screensaver control on this desktop
        }
    }
}
