/*
 * Static helpers for an InputTransformation: getKeyboardOptions returns null whatever
 * transformation it is given, and applySemantics leaves the semantics receiver untouched.
 */
package input;

import androidx.compose.foundation.text.KeyboardOptions;
import androidx.compose.foundation.text.input.InputTransformation;
import androidx.compose.ui.semantics.SemanticsPropertyReceiver;

public abstract class InputTransformationDefaults {
    public static KeyboardOptions getKeyboardOptions(InputTransformation inputTransformation) {
        return null;
    }
    public static void applySemantics(InputTransformation inputTransformation, SemanticsPropertyReceiver semanticsProperties) {}
}
