package fr.m2m.hal.identification;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.util.Date;
import java.util.Properties;

/**
 * Identity of the board: platform, multiplexer, revisions and calibration date. They are read from
 * the board identity file named by the system property {@value #FILE_PROPERTY}; a new calibration
 * date is written back to it.
 */
public final class HwIdentification
{
    public static final String FILE_PROPERTY = "hal.board.identity";

    /**
     * The date a calibration reset writes: a board calibrated at or before it is not calibrated.
     */
    private static final long NOT_CALIBRATED_DATE_MS = 946681200000L;

    private static HwIdentification instance;

    private final File file;
    private final Properties properties = new Properties();

    private HwIdentification(final File file)
    {
        this.file = file;
        try (InputStream in = new FileInputStream(file))
        {
            this.properties.load(in);
        }
        catch (final IOException e)
        {
            throw new HALInternalException("Cannot read board identity <" + file + ">", e);
        }
    }

    public static synchronized HwIdentification get()
    {
        if (instance == null)
            instance = new HwIdentification(new File(System.getProperty(FILE_PROPERTY, "stubs/board/identity.properties")));
        return instance;
    }

    private String getValue(final String key)
    {
        final String value = this.properties.getProperty(key);
        if (value == null)
            throw new HALInternalException("Board identity <" + this.file + "> has no " + key);
        return value.trim();
    }

    private int getInt(final String key)
    {
        return Integer.parseInt(this.getValue(key));
    }

    public EnumPlatform getPlatform()
    {
        return EnumPlatform.valueOf(this.getValue("platform"));
    }

    public EnumMuxUS getMuxUS()
    {
        return EnumMuxUS.valueOf(this.getValue("muxUS"));
    }

    public int getCPURevision()
    {
        return this.getInt("cpuRevision");
    }

    public int getPlatformRevision()
    {
        return this.getInt("platformRevision");
    }

    public int getOSRevision()
    {
        return this.getInt("osRevision");
    }

    public int getTemperatureCutSensorRevision()
    {
        return this.getInt("temperatureCutSensorRevision");
    }

    public synchronized boolean isCalibrated()
    {
        final Date date = this.getCalibrationDate();
        return (date != null) && (date.getTime() > NOT_CALIBRATED_DATE_MS);
    }

    /**
     * @return the date of the last calibration, null if the board never had one
     */
    public synchronized Date getCalibrationDate()
    {
        final String value = this.properties.getProperty("calibrationDate");
        return (value == null) ? null : Date.from(Instant.parse(value.trim()));
    }

    /**
     * @return false when the identity file cannot be written
     */
    public synchronized boolean setCalibrationDate(final Date date)
    {
        this.properties.setProperty("calibrationDate", date.toInstant().toString());
        try (OutputStream out = new FileOutputStream(this.file))
        {
            this.properties.store(out, "Board identity");
            return true;
        }
        catch (final IOException e)
        {
            LogSettings.printLn("[HwIdentification] Cannot write <" + this.file + ">: " + e.getMessage());
            return false;
        }
    }
}
