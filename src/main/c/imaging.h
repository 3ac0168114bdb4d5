/*
 * Image operations of dofcamera-jni on float images, independent of Java.
 */
#ifndef DOFCAMERA_IMAGING_H
#define DOFCAMERA_IMAGING_H

/* results; the first four are the Java side's error codes plus one (ErrorMessageUpdater) */
enum {
    OK = 0,
    ERR_MEMORY = 1,     /* out of memory */
    ERR_SIZES = 2,      /* image dimensions do not match */
    ERR_ALIGN = 3,      /* image alignment failed */
    ERR_COUNT = 4,      /* less than two input images */
    ERR_INPUT = 5,      /* a bitmap or file that can't be read or written */
    ERR_STOPPED = 6     /* stopProcessing asked the operation to return */
};

/* w x h pixels of c channels each, interleaved, 0..1 (colour images: c = 3, red first) */
typedef struct {
    int w, h, c;
    float *px;
} image;

/* fusion settings, as FocusProcessingThread passes them */
typedef struct {
    float weights[3];   /* saturation, well-exposedness, contrast: 100 full weight, 0 none */
    float mid, sigma;   /* well-exposedness: closeness to mid, Gaussian of width sigma */
    int iterations;     /* alignment refinements */
    int align;
    int stretch;        /* stretch the fused picture's contrast */
    int method;         /* 0 weight maps blended across scales, 1 fast weighting */
} fusion_params;

/* true once stopProcessing has asked the running operation to return */
int processing_stopped(void);

int image_alloc(image *im, int w, int h, int c);
void image_free(image *im);

/* src resampled into dst, whose size is set (tent filter: bilinear up, averaging down) */
int image_resample(const image *src, image *dst);

/* translation (dx, dy) that moves img onto ref, so that img(x + dx, y + dy) matches ref(x, y) */
int align_translation(const image *ref, const image *img, int iterations, int *dx, int *dy);
/* dst(x, y) = src(x + dx, y + dy), edges repeated; dst has src's size */
int image_shift(const image *src, image *dst, int dx, int dy);

/* one normalised weight map (c = 1) for each of the n images */
int fusion_weights(const image *imgs, int n, const fusion_params *p, image *weights);
/* the images blended by their weights into out (allocated here) */
int fusion_blend(const image *imgs, const image *weights, int n, int method, image *out);
/* the darkest and brightest half percent of the luminance stretched to black and white */
void stretch_contrast(image *im);

/* unsharp mask of the luminance: amount times the difference to its blur of the given radius */
int enhance_local_contrast(image *im, int radius, float amount);
/* gain brightens by (1 + gain), saturation in percent (100 unchanged), lightness -100..100 */
void adjust_color(image *im, float gain, float saturation, float lightness);

#endif
