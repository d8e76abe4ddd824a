package com.jalvetec.smartoon.ui.web

const val WEB_URL = "web_url"

const val WEB_TITLE = "web_title"

const val WEB_SHOW_SHARE = "web_show_share"
