/*
 * Widget provider that reuses the core RecorderWidgetProvider behavior unchanged.
 */
package com.prilavio.toolrecordercall.widget;

import com.prilavio.toolrecordercallcore.widget.RecorderWidgetProvider;

public class CallRecorderWidgetProvider extends RecorderWidgetProvider
{
}
