package unnamed

import androidx.activity.ComponentActivity

open class yp : ComponentActivity()
