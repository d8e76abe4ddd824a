package com.jalvetec.business.data

/**
 * An order's state as the server reports it; nothing in the app reads it yet.
 */
class OrderData
