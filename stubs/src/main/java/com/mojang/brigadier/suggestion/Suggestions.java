// Stand-in for brigadier's Suggestions.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> getList) {
}
