/*
 * Holds one process-wide mutable orientation value, starting as vertical.
 */
package com.jalvetec.smartoon.ui.template

import com.jalvetec.laihuabase.constants.ValueOf

var sCurOrientation = ValueOf.TemplateOptimized.Orientation.Vertical
