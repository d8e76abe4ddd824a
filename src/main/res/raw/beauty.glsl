precision highp float;
varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec2 singleStepOffset;
uniform highp vec4 params;
void main() {
    vec3 centre = texture2D(inputImageTexture, textureCoordinate).rgb;
    vec3 sum = centre;
    float weight = 1.0;
    for (int x = -2; x <= 2; x++) {
        for (int y = -2; y <= 2; y++) {
            if (x == 0 && y == 0) continue;
            vec3 sample = texture2D(inputImageTexture, textureCoordinate + singleStepOffset * vec2(float(x), float(y))).rgb;
            float w = 1.0 - clamp(distance(sample, centre) * 4.0, 0.0, 1.0);
            sum += sample * w;
            weight += w;
        }
    }
    vec3 smooth = sum / weight;
    vec3 color = mix(centre, smooth, params.x);
    color = color + (params.y - 0.5) * 0.2;
    color = mix(vec3(dot(color, vec3(0.299, 0.587, 0.114))), color, 1.0 + params.z * 0.2);
    gl_FragColor = vec4(clamp(color, 0.0, 1.0), 1.0);
}
