// Stand-in for dmax's SpotsDialog: a plain AlertDialog showing the app's message, without the animated spots (see README).
package dmax.dialog;

import android.app.AlertDialog;
import android.content.Context;

import java.util.Objects;

public class SpotsDialog extends AlertDialog {
    SpotsDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private Context context;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public AlertDialog build() {
            return new SpotsDialog(Objects.requireNonNull(context, "setContext() before build()"));
        }
    }
}
