/*
 * Gson deserializer that turns a JSON element object into the matching Sprite subclass. The
 * element kind comes from the "type" field when present. Otherwise it comes from the numeric
 * "fileType", and if that maps to nothing, from the ending of "url". The resolved kind picks the
 * concrete class that the Gson context builds. It is then written into the sprite's type, so later
 * code sees it even when the JSON had no type.
 */
package com.jalvetec.laihuabase.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSyntaxException
import com.jalvetec.laihuabase.constants.ValueOf
import java.lang.reflect.Type

class SpriteConverter : JsonDeserializer<Sprite> {

    /**
     * Marker for a kind neither lookup could resolve; it matches no branch in deserialize and so
     * ends in the exception.
     */
    private val UNKNOW = "unknow"

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Sprite {
        // When "type" is absent this is null and the fallback reads "fileType" as an int; "url" is
        // read only when that code maps to UNKNOW.
        val typePrimitive = json.asJsonObject.getAsJsonPrimitive("type")
        var spriteType = if (typePrimitive != null) {
            typePrimitive.asString
        } else {
            val fileTypePrimitive = json.asJsonObject.getAsJsonPrimitive("fileType")
            val typeStr = getTypeFromFileType(fileTypePrimitive.asInt)
            // Example: a fileType outside the listed codes with a url ending in ".PNG" resolves to
            // image, since the suffix check ignores case.
            if (typeStr == UNKNOW) {
                val urlPrimitive = json.asJsonObject.getAsJsonPrimitive("url")
                val url = urlPrimitive.asString
                getTypeFromUrl(url)
            } else {
                typeStr
            }
        }
        // Each recognised kind is deserialized by the context as its concrete class; any other
        // string, including UNKNOW, raises JsonSyntaxException.
        val sprite = when (spriteType) {
            ValueOf.ElementsType.text -> context.deserialize<TextSprite>(
                json,
                TextSprite::class.java
            )
            ValueOf.ElementsType.image -> context.deserialize<ImageSprite>(
                json,
                ImageSprite::class.java
            )
            ValueOf.ElementsType.svg -> context.deserialize<SvgSprite>(
                json,
                SvgSprite::class.java
            )
            ValueOf.ElementsType.lottie -> context.deserialize<LottieSprite>(
                json,
                LottieSprite::class.java
            )
            ValueOf.ElementsType.chart -> context.deserialize<ChartSprite>(
                json,
                ChartSprite::class.java
            )
            ValueOf.ElementsType.video -> context.deserialize<VideoSprite>(
                json,
                VideoSprite::class.java
            )
            ValueOf.ElementsType.photoFrame -> context.deserialize<PhotoFrameSprite>(
                json,
                PhotoFrameSprite::class.java
            )
            ValueOf.ElementsType.GIF -> context.deserialize<GifSprite>(
                json,
                GifSprite::class.java
            )
            // MODELLING elements are built as GifSprite, yet they keep MODELLING as their type
            // through the assignment below.
            ValueOf.ElementsType.MODELLING -> context.deserialize<GifSprite>(
                json,
                GifSprite::class.java
            ) //3D模型按GIF预览
            else -> throw JsonSyntaxException("Unknown sprite type $typePrimitive")
        }

        // Overwrites whatever type the subclass read from JSON with the resolved kind, which
        // matters when the kind came from fileType or url.
        sprite.type = spriteType

        return sprite
    }

    /**
     * Checks only the string's ending, with no dot required and ignoring case, in the listed
     * order; for example "a/b.Json" gives lottie, and an unmatched ending gives UNKNOW.
     */
    private fun getTypeFromUrl(url: String):String{
        return when{
            url.endsWith("jpg",true)-> ValueOf.ElementsType.image

            url.endsWith("png",true)-> ValueOf.ElementsType.image

            url.endsWith("jpeg",true)-> ValueOf.ElementsType.image

            url.endsWith("mp4",true)-> ValueOf.ElementsType.video

            url.endsWith("svg",true)-> ValueOf.ElementsType.svg

            url.endsWith("json",true)-> ValueOf.ElementsType.lottie

            url.endsWith("gif",true)-> ValueOf.ElementsType.GIF

            else->UNKNOW
        }
    }

    /**
     * Groups several numeric file-type codes under each element kind; any unlisted code gives
     * UNKNOW so that deserialize falls back to the url ending.
     */
    private fun getTypeFromFileType(fileType:Int):String{
        return when(fileType){
            //视频
            ValueOf.ElementFileType.VIDEO.type,
            ValueOf.ElementFileType.PERSION_VIDEO.type
                -> ValueOf.ElementsType.video

            //文字
            ValueOf.ElementFileType.FONT.type
                -> ValueOf.ElementsType.text

            //图片
            ValueOf.ElementFileType.IMAGE_IMAGE.type,
            ValueOf.ElementFileType.BACKGROUND_IMG.type,
            ValueOf.ElementFileType.SHAPE_IMAGE.type,
            ValueOf.ElementFileType.PROP_IMG.type,
            ValueOf.ElementFileType.TEXT_IMG.type
                -> ValueOf.ElementsType.image

            //svg
            ValueOf.ElementFileType.BACKGROUND_SVG.type,
            ValueOf.ElementFileType.IMAGE_SVG.type,
            ValueOf.ElementFileType.PROP_SVG.type,
            ValueOf.ElementFileType.SHAPE_SVG.type,
            ValueOf.ElementFileType.TEXT_SVG.type
                -> ValueOf.ElementsType.svg

            //lottie
            ValueOf.ElementFileType.TEXT_JSON.type,
            ValueOf.ElementFileType.SHAPE_JSON.type,
            ValueOf.ElementFileType.PERSON_LOTTIE.type,
            ValueOf.ElementFileType.PROP_LOTTIE.type,
            ValueOf.ElementFileType.SHAPE_LOTTIE.type
                -> ValueOf.ElementsType.lottie

            //相框
            ValueOf.ElementFileType.PHOTO_FRAME_SVG.type
                -> ValueOf.ElementsType.photoFrame

            //动图
            ValueOf.ElementFileType.IMAGE_IMAGE.type,
            ValueOf.ElementFileType.SHAPE_GIF.type,
            ValueOf.ElementFileType.GIF.type
                 -> ValueOf.ElementsType.GIF

            //3D模型
            ValueOf.ElementFileType.MODELLING.type
                -> ValueOf.ElementsType.MODELLING

            else -> UNKNOW
        }
    }
}
