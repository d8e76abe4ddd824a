package com.jalvetec.laihuabase.widget.stacklayout

import androidx.recyclerview.widget.LinearSnapHelper

/**
 * 停止滑动时让最近的卡片停在中心
 */
class StackSnapHelper : LinearSnapHelper()
