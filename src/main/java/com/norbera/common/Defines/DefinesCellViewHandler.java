package com.norbera.common.Defines;

/**
 * Told when the header cell of a screen (the item a conversation is about) is tapped.
 */
public interface DefinesCellViewHandler {
    void OnCellViewClick();
}
