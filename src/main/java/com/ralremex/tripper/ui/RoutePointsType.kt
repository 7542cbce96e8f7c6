package com.ralremex.tripper.ui

import com.google.gson.reflect.TypeToken

// Gson type token for List<Map<String, Double>>.
internal class RoutePointsType : TypeToken<List<Map<String, Double>>>()
