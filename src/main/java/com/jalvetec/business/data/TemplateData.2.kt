package com.jalvetec.business.data

fun TemplateData.isGreat(): Boolean{
    return great != null
}

/**
 * The liked flag and timesOfGreat change together, so one toggle moves the count by exactly one in
 * either direction.
 */
fun TemplateData.toggleGreat(){
    if(isGreat()){
        great = null
        timesOfGreat-=1
    }else{
        great = GreatData(id)
        timesOfGreat+=1
    }
}

/**
 * A template counts as collected whenever favorites is non-null, whatever its value.
 */
fun TemplateData.isCollection() = (favorites != null)

fun TemplateData.toggleCollection(){
    setCollection(!isCollection())
}

fun TemplateData.setCollection(isCollection: Boolean) {
    this.favorites = if (isCollection) 1 else null
}
