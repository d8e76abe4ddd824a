precision mediump float;
varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform sampler2D inputImageTexture3;
uniform sampler2D inputImageTexture4;
uniform float strength;
void main() {
    vec4 origin = texture2D(inputImageTexture, textureCoordinate);
    vec3 blowout = texture2D(inputImageTexture2, textureCoordinate).rgb;
    vec3 color = vec3(texture2D(inputImageTexture3, vec2(blowout.r, origin.r)).r,
                      texture2D(inputImageTexture3, vec2(blowout.g, origin.g)).g,
                      texture2D(inputImageTexture3, vec2(blowout.b, origin.b)).b);
    color = vec3(texture2D(inputImageTexture4, vec2(color.r, 0.5)).r,
                 texture2D(inputImageTexture4, vec2(color.g, 0.5)).g,
                 texture2D(inputImageTexture4, vec2(color.b, 0.5)).b);
    gl_FragColor = vec4(mix(origin.rgb, color, strength), origin.a);
}
