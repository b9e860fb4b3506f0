/*
 * Callback that receives the map behind a tapped CustomAdapter row.
 */
package com.dradavex.simplesalon.ui.common;

import java.util.Map;

public interface CustomAdapterListener {
    void didSelectItem(Map<String, Object> item);
}
