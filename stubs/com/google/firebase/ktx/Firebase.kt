// Stand-in for Firebase's ktx entry object; the ktx extensions hang off it.
package com.google.firebase.ktx

object Firebase
