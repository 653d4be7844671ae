// Stand-in for the enum of com.github.javiersantos:AppUpdater, which no registry here serves:
// only the source that the app uses.
package com.github.javiersantos.appupdater.enums

enum class UpdateFrom {
    JSON
}
