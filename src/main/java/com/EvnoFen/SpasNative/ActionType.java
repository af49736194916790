/*
 * Names the jobs MainActivity can be started for; only PickImage exists.
 */
package com.EvnoFen.SpasNative;

/**
 * What MainActivity is started to do; the ordinal travels as the "action" extra and as the
 * request code.
 */
public enum ActionType {
    PickImage
}
