// Stands in for Minecraft's CompareOp: the depth test.
package com.mojang.blaze3d.platform;

public enum CompareOp {
    ALWAYS_PASS, LESS_THAN_OR_EQUAL, NEVER_PASS
}
