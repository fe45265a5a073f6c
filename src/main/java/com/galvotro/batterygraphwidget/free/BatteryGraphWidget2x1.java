/*
 * Adds no code; a separate provider component whose ids BatteryGraphInfo collects on their own.
 */
package com.galvotro.batterygraphwidget.free;

public class BatteryGraphWidget2x1 extends BatteryGraphWidget {
    
}
