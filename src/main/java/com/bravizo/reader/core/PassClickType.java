/*
 * Enumerates click target kinds: none, text, list box, combo box and signature.
 */
package com.bravizo.reader.core;

public enum PassClickType {
    NONE,
    TEXT,
    LISTBOX,
    COMBOBOX,
    SIGNATURE
}
