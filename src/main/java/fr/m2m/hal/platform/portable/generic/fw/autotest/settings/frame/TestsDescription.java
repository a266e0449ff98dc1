/*
 * Reads an autotest description CSV into per-group collections and reports how many results each
 * group describes. load splits each non-empty, non-comment row on semicolons, maps the first field
 * to a GroupTest and hands the row to that group's ComponentTest, which keys it by result id.
 * Repeated load calls add to the same map, and countOf only reports map sizes.
 */
package fr.m2m.hal.platform.portable.generic.fw.autotest.settings.frame;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataAutotest;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TestsDescription {
	/**
	 * Filled only by load; a group gets an entry the first time one of its rows is read.
	 */
	private final Map<IFullSettingsDataAutotest.GroupTest, ComponentTest> componentTests = new HashMap<>();

	public int countOf(final IFullSettingsDataAutotest.GroupTest group) {
		final ComponentTest component = componentTests.get(group);
		if (component == null) {
			return 0;
		} else {
			return component.countOfTests();
		}
	}

	public void load(final String pathToCsvFile) {
		try (BufferedReader reader = new BufferedReader(new FileReader(pathToCsvFile))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Skip empty lines and comments
				if (line.isEmpty() == false && line.startsWith("#") == false) {
					// String.split drops trailing empty fields, so a row whose last columns are
					// empty yields fewer than 11 tokens and is rejected.
					String[] tokens = line.split(";");
					if (tokens.length != 11) {
						throw new HALInternalException("nbTokens = " + tokens.length + " != 11");
					}
					// Names must match a GroupTest constant exactly; valueOf throws
					// IllegalArgumentException otherwise, and a non-numeric id throws
					// NumberFormatException.
					final IFullSettingsDataAutotest.GroupTest group = IFullSettingsDataAutotest.GroupTest.valueOf(tokens[0]);
					final Integer testId = Integer.valueOf(tokens[1]);
					ComponentTest component = componentTests.get(group);
					// Only the test id of a group's first row is kept; later rows of the same
					// group do not change it.
					if (component == null) {
						component = new ComponentTest(group, testId);
						componentTests.put(group, component);
					}
					component.insert(tokens);
				}
			}
		} catch (IOException e) {
			// Read errors surface wrapped in HALInternalException; rows already read stay in the
			// map.
			throw new HALInternalException(e);
		}
	}

	public static class TestDescription {
		private final String description;
		private final int resultId;
		private final String resultDescription;
		private final String dataType;
		private final String rangeMin;
		private final String rangeMax;
		private final String rangeValidityMin;
		private final String rangeValidityMax;
		private final String unit;

		public TestDescription(final String description, final int resultId, final String resultDescription,
				final String dataType, final String rangeMin, final String rangeMax, final String rangeValidityMin,
				final String rangeValidityMax, final String unit) {
			super();
			this.description = description;
			this.resultId = resultId;
			this.resultDescription = resultDescription;
			this.dataType = dataType;
			this.rangeMin = rangeMin;
			this.rangeMax = rangeMax;
			this.rangeValidityMin = rangeValidityMin;
			this.rangeValidityMax = rangeValidityMax;
			this.unit = unit;
		}
	}

	public static class ComponentTest {
		private final IFullSettingsDataAutotest.GroupTest groupTest;
		private final int testId;
		private final Map<Integer, TestDescription> tests;

		public ComponentTest(final IFullSettingsDataAutotest.GroupTest groupTest, final int testId) {
			this.groupTest = groupTest;
			this.testId = testId;
			tests = new HashMap<>();
		}

		public int countOfTests() {
			return tests.size();
		}
		
		/**
		 * Expects a whole 11-token row: columns 2 to 10 become the description, result id and
		 * description, data type, ranges and unit, all kept as text except the id.
		 */
		public void insert(final String[] test) {
			final String testDescription = test[2];
			final Integer resultId = Integer.valueOf(test[3]);
			// Result ids must be unique within a group; the same id in two groups is allowed.
			if (tests.containsKey(resultId) == true) {
				throw new HALInternalException("Result id duplicated!");
			}
			TestDescription td = new TestDescription(testDescription, resultId, test[4],
					test[5], test[6], test[7],
					test[8], test[9], test[10]);
			tests.put(resultId, td);
		}
		
	}
}
