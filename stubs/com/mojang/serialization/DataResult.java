// Stand-in for Mojang's DataFixerUpper (not served): a result, or the error that stands in its place.
package com.mojang.serialization;

import java.util.Optional;

public record DataResult<R>(Optional<R> result, String error) {

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(Optional.of(value), null);
    }

    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(Optional.empty(), message);
    }
}
