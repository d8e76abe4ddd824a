package com.jalvetec.laihuabase.widget.dialog

fun getScoreDialog(): ScoreDialog = ScoreDialog()
