package com.mivalio.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Labels and messages from the message keys that the parts pass (see the callers named). */
class FlLocaleTest {

    @Test
    void aKeysWordsStand() {
        assertEquals("No mesh exists.", FlLocale.getString("No_mesh_exists."));
        // A text with a leading '#' is literal.
        assertEquals("Literal_text", FlLocale.getString("#Literal_text"));
    }

    @Test
    void argumentsFillThePlaceholders() {
        // GeomCreateCmd's log message.
        assertEquals("Adding rectangle with label 'R1'", FlLocale.getString("Adding_X_with_label_'Y'#rectangle#R1"));
        // Diffusion_EquTab's tab label and Acoustics_Bnd's import error.
        assertEquals("Species 1", FlLocale.getString("Species_X#1"));
        assertEquals("fem.farfield{1} must have the same length as fem.fartype{1}",
                     FlLocale.getString("X_must_have_the_same_length_as_Y#fem.farfield{1}#fem.fartype{1}"));
        // The variable descriptions of com.mivalio.cfd: the coordinate takes the place of x.
        assertEquals("r-velocity", FlLocale.getString("x-velocity#r"));
        assertEquals("Volume force, r", FlLocale.getString("Volume_force,_x#r"));
        // NetlistParser's warning has three placeholders, x, y and z.
        assertEquals("Ignoring unsupported BJT model of type NPN named 'Q1'",
                     FlLocale.getString("Ignoring_unsupported_x_model_of_type_y_named_'z'#BJT#NPN#Q1"));
        // An argument without a placeholder follows the words.
        assertEquals("PML width in direction r", FlLocale.getString("PML_width_in_direction#r"));
    }

    @Test
    void aResourceTextTakesItsArguments() {
        assertEquals(" Steady-state analysis in 2D", FlLocale.getString("tastr_xD#2D"));
    }
}
