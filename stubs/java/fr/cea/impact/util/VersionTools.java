/*
 * Stand-in for the version tools of another organisation's library (fr.cea.impact), which cannot
 * be had here.
 */
package fr.cea.impact.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Software version identifiers, written "major.minor.hotfix bBuild" (e.g. "4.0.2 b5").
 */
public final class VersionTools
{
    private static final Pattern VERSION = Pattern.compile("\\s*(\\d+)\\.(\\d+)(?:\\.(\\d+))?(?:\\s*b(\\d+))?\\s*");

    private VersionTools()
    {
    }

    /**
     * Parses a software version.
     *
     * @throws IllegalArgumentException if the text is not a version
     */
    public static VersionId getSoftwareVersionId(final String version)
    {
        final Matcher m = VERSION.matcher(version);
        if(!m.matches())
        {
            throw new IllegalArgumentException("Invalid software version \"" + version + "\"");
        }
        return new VersionId(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                             (m.group(3) == null) ? 0 : Integer.parseInt(m.group(3)),
                             (m.group(4) == null) ? 0 : Integer.parseInt(m.group(4)));
    }

    /**
     * A parsed version. Ids are ordered as the versions are.
     */
    public static final class VersionId
    {
        private final int major;
        private final int minor;
        private final int hotfix;
        private final int build;

        public VersionId(final int major, final int minor, final int hotfix, final int build)
        {
            this.major = major;
            this.minor = minor;
            this.hotfix = hotfix;
            this.build = build;
        }

        public int getMajor()
        {
            return major;
        }

        public int getMinor()
        {
            return minor;
        }

        public int getHotfix()
        {
            return hotfix;
        }

        /**
         * @return a number that orders versions: major, then minor, then hotfix, then build
         */
        public long getId()
        {
            return ((major * 1000L + minor) * 1000L + hotfix) * 1000L + build;
        }

        @Override
        public String toString()
        {
            return major + "." + minor + "." + hotfix + " b" + build;
        }
    }
}
