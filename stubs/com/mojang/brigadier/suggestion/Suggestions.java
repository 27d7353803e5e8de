// Stand-in for the host (brigadier): the completions offered for the argument being typed.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> list) {}
