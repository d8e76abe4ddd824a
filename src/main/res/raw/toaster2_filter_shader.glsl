precision mediump float;
varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform sampler2D inputImageTexture3;
uniform sampler2D inputImageTexture4;
uniform sampler2D inputImageTexture5;
uniform sampler2D inputImageTexture6;
void main() {
    vec3 origin = texture2D(inputImageTexture, textureCoordinate).rgb;
    vec3 metal = texture2D(inputImageTexture2, textureCoordinate).rgb;
    vec3 soft = vec3(texture2D(inputImageTexture3, vec2(metal.r, origin.r)).r,
                     texture2D(inputImageTexture3, vec2(metal.g, origin.g)).g,
                     texture2D(inputImageTexture3, vec2(metal.b, origin.b)).b);
    vec3 curved = vec3(texture2D(inputImageTexture4, vec2(soft.r, 0.5)).r,
                       texture2D(inputImageTexture4, vec2(soft.g, 0.5)).g,
                       texture2D(inputImageTexture4, vec2(soft.b, 0.5)).b);
    vec2 centre = textureCoordinate - vec2(0.5);
    float vignette = clamp(dot(centre, centre) * 2.0, 0.0, 1.0);
    vec3 warm = vec3(texture2D(inputImageTexture5, vec2(vignette, curved.r)).r,
                     texture2D(inputImageTexture5, vec2(vignette, curved.g)).g,
                     texture2D(inputImageTexture5, vec2(vignette, curved.b)).b);
    vec3 shifted = vec3(texture2D(inputImageTexture6, vec2(warm.r, 0.5)).r,
                        texture2D(inputImageTexture6, vec2(warm.g, 0.5)).g,
                        texture2D(inputImageTexture6, vec2(warm.b, 0.5)).b);
    gl_FragColor = vec4(shifted, 1.0);
}
