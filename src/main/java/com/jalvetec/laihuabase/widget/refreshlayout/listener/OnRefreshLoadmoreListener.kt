package com.jalvetec.laihuabase.widget.refreshlayout.listener

interface OnRefreshLoadmoreListener : OnRefreshListener, OnLoadmoreListener
