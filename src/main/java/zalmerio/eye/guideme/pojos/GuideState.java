/*
 * States a user's guide can be in, stored by name. fromString matches names case-insensitively and
 * throws for any other name, and READY is the default given to new entries.
 */
package zalmerio.eye.guideme.pojos;

import io.swagger.v3.oas.annotations.media.Schema;

public enum GuideState {

    @Schema(description = "guide is ready to be played when relevant")
    READY,

    @Schema(description = "guide is completed")
    COMPLETED,

    @Schema(description = "guide is disabled and should not be played")
    DISABLED;


    public static GuideState fromString(String state) {
        return valueOf(state.toUpperCase());
    }

    public static GuideState getDefault() {
        return READY;
    }

}
