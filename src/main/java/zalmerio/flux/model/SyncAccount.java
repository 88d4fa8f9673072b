package zalmerio.flux.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@Data
@Builder
@RequiredArgsConstructor
@AllArgsConstructor
// Jackson deserializes this class through its builder
@JsonDeserialize(builder = SyncAccount.SyncAccountBuilder.class)
public class SyncAccount {

    /**
     * Lombok's NonNull makes the constructors and the setter throw NullPointerException when the
     * account id is null, and the required-args constructor takes only this field.
     */
    @NonNull
    private String accountId;

    /**
     * Without Builder.Default the builder would ignore this initializer, so accounts built from
     * JSON that omit the flag would come out disabled.
     */
    @Builder.Default
    private boolean enabled = true;

    // builder methods carry no prefix so Jackson can map the JSON properties onto them
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class SyncAccountBuilder {
    }
}
