package fr.m2m.hal.settings.data.implementations.full;

import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataAutotest;

import java.util.EnumSet;
import java.util.Set;

/**
 * Full settings of the autotest firmware: no group of tests runs until enabled.
 */
public class FullSettingsDataAutotest implements IFullSettingsDataAutotest {

	private final Set<GroupTest> enabledTests = EnumSet.noneOf(GroupTest.class);

	public void enableTest(final GroupTest group) {
		this.enabledTests.add(group);
	}

	@Override
	public boolean isTestEnabled(final GroupTest group) {
		return this.enabledTests.contains(group);
	}
}
