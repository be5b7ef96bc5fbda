package io.github.dalnemex.nostalre

import android.app.Activity

class MainActivity : Activity()
