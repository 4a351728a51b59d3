/*
 * Lets Java code supply LanguageOverlay as a composable lambda body. It keeps the language code
 * and callback, and calls the composable with them unless Compose allows skipping.
 */
package ui;

import androidx.compose.runtime.Composer;

import app.zaltedor.android.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/** Composable body of MainActivity's language overlay, for composableLambdaInstance (see DispatchRunnable). */
public final class LanguageOverlayContent implements Function2<Composer, Integer, Unit> {
    private final String languageCode;
    private final Function0<Unit> onDone;

    public LanguageOverlayContent(MainActivity activity, String languageCode, Function0<Unit> onDone) {
        this.languageCode = languageCode;
        this.onDone = onDone;
    }

    @Override
    public Unit invoke(Composer composer, Integer changed) {
        // This follows the Compose-generated skip check. When the low bits of changed are 2 and
        // the composer is skipping, the group is skipped and the previous output stays.
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            // The changed flags passed as 0 leave LanguageOverlay to compare its arguments itself.
            LanguageOverlayKt.LanguageOverlay(languageCode, onDone, composer, 0);
        }
        return Unit.INSTANCE;
    }
}
