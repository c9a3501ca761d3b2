/*
 * Checks how FieldEdit keeps rules in which one driving field's option makes other fields
 * mandatory or hidden. It also checks queries from both sides: a driven field under a given
 * selection, whether a field is ever mandatory, and which field and option pairs make it
 * mandatory.
 */
package com.normenix.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class FieldEditTest {

	@Test
	public void drivenFieldsFollowTheValueOfTheirDrivingField() {
		FieldEdit edit = new FieldEdit(null);
		// Closing the state makes both fields mandatory, while opening it hides only the
		// resolution.
		edit.setMandatory("state", "closed", Arrays.asList(new String[] {"resolution", "version"}));
		edit.setHidden("state", "open", Collections.singletonList("resolution"));

		assertTrue(edit.isFieldMandatoryOnFieldSelection("version", "state", "closed"));
		assertFalse(edit.isFieldMandatoryOnFieldSelection("version", "state", "open"));
		assertTrue(edit.isFieldHiddenOnFieldSelection("resolution", "state", "open"));
		// Hidden and disabled are separate rules, so a hidden rule alone does not make the field
		// disabled.
		assertFalse(edit.isFieldDisabledOnFieldSelection("resolution", "state", "open"));
		assertTrue(edit.isFieldEverMandatory("resolution"));
		assertFalse(edit.isFieldEverMandatory("summary"));

		List options = edit.getMandatoryFieldAndOption("version");
		assertEquals(1, options.size());
		// Each entry is a two-element array holding the driving field and its option.
		assertArrayEquals(new String[] {"state", "closed"}, (String[]) options.get(0));

		// A null list drops the mandatory rule, so state drives no mandatory field any more, but
		// the hidden rule set on its own is untouched.
		edit.setMandatory("state", "closed", null);
		assertFalse(edit.isDriveFieldForMandatory("state"));
		assertTrue(edit.isDriveFieldForHidden("state"));
	}
}
