// Stand-in for Mojang's brigadier (not served): the words offered for the word being typed.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> getList) {
}
