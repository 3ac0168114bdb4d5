/*
 * Image operations of dofcamera-jni: resampling, alignment, exposure fusion, contrast and colour.
 */
#include <math.h>
#include <stdlib.h>
#include <string.h>

#include "imaging.h"

#define LUMA(p) (0.299f * (p)[0] + 0.587f * (p)[1] + 0.114f * (p)[2])

static int clampi(int v, int lo, int hi)
{
    return v < lo ? lo : v > hi ? hi : v;
}

static float clampf(float v)
{
    return v < 0.0f ? 0.0f : v > 1.0f ? 1.0f : v;
}

int image_alloc(image *im, int w, int h, int c)
{
    im->w = w;
    im->h = h;
    im->c = c;
    im->px = malloc((size_t)w * h * c * sizeof(float));
    return im->px ? OK : ERR_MEMORY;
}

void image_free(image *im)
{
    free(im->px);
    im->px = NULL;
}

/* ------------------------------------------------------------------------------------------
 * resampling
 */

/* n samples (stride apart) into m samples, with a tent filter as wide as the scale */
static void resample_line(const float *src, int n, int sstride, float *dst, int m, int dstride, int c)
{
    float scale = (float)n / m;
    float radius = scale > 1.0f ? scale : 1.0f;
    for (int o = 0; o < m; o++) {
        float centre = (o + 0.5f) * scale - 0.5f;
        int first = (int)floorf(centre - radius) + 1;
        int last = (int)ceilf(centre + radius) - 1;
        float sum[4] = { 0, 0, 0, 0 }, wsum = 0;
        for (int i = first; i <= last; i++) {
            float w = 1.0f - fabsf(i - centre) / radius;
            if (w <= 0)
                continue;
            const float *s = src + (size_t)clampi(i, 0, n - 1) * sstride;
            for (int ch = 0; ch < c; ch++)
                sum[ch] += w * s[ch];
            wsum += w;
        }
        for (int ch = 0; ch < c; ch++)
            dst[(size_t)o * dstride + ch] = sum[ch] / wsum;
    }
}

int image_resample(const image *src, image *dst)
{
    int c = src->c;
    if (image_alloc(dst, dst->w, dst->h, c) != OK)
        return ERR_MEMORY;
    image tmp;
    if (image_alloc(&tmp, dst->w, src->h, c) != OK) {
        image_free(dst);
        return ERR_MEMORY;
    }
    for (int y = 0; y < src->h; y++)
        resample_line(src->px + (size_t)y * src->w * c, src->w, c,
                      tmp.px + (size_t)y * tmp.w * c, tmp.w, c, c);
    for (int x = 0; x < dst->w; x++)
        resample_line(tmp.px + (size_t)x * c, tmp.h, tmp.w * c,
                      dst->px + (size_t)x * c, dst->h, dst->w * c, c);
    image_free(&tmp);
    return OK;
}

/* ------------------------------------------------------------------------------------------
 * alignment: median threshold bitmaps, which match across exposures, searched coarse to fine
 */

#define MTB_LEVELS 6
#define MTB_NOISE 4

typedef struct {
    int w, h;
    unsigned char *bits;    /* above the median */
    unsigned char *usable;  /* not within the noise band around the median */
} mtb;

static int mtb_pyramid(const image *im, mtb *levels, int *count)
{
    int w = im->w, h = im->h;
    unsigned char *grey = malloc((size_t)w * h);
    if (!grey)
        return ERR_MEMORY;
    for (size_t i = 0; i < (size_t)w * h; i++)
        grey[i] = (unsigned char)(clampf(LUMA(im->px + i * im->c)) * 255.0f + 0.5f);

    int n = 0;
    while (1) {
        int hist[256] = { 0 }, median = 0, seen = 0;
        for (size_t i = 0; i < (size_t)w * h; i++)
            hist[grey[i]]++;
        while (median < 255 && (seen += hist[median]) < w * h / 2)
            median++;
        mtb *l = &levels[n++];
        l->w = w;
        l->h = h;
        l->bits = malloc((size_t)w * h);
        l->usable = malloc((size_t)w * h);
        if (!l->bits || !l->usable) {
            free(grey);
            *count = n;
            return ERR_MEMORY;
        }
        for (size_t i = 0; i < (size_t)w * h; i++) {
            l->bits[i] = grey[i] > median;
            l->usable[i] = abs(grey[i] - median) > MTB_NOISE;
        }
        if (n == MTB_LEVELS || w / 2 < 16 || h / 2 < 16)
            break;
        /* the next level: 2 x 2 averages */
        int hw = w / 2, hh = h / 2;
        for (int y = 0; y < hh; y++)
            for (int x = 0; x < hw; x++) {
                int a = grey[(2 * y) * w + 2 * x] + grey[(2 * y) * w + 2 * x + 1]
                      + grey[(2 * y + 1) * w + 2 * x] + grey[(2 * y + 1) * w + 2 * x + 1];
                grey[y * hw + x] = (unsigned char)((a + 2) / 4);
            }
        w = hw;
        h = hh;
    }
    free(grey);
    *count = n;
    return OK;
}

static void mtb_free(mtb *levels, int count)
{
    for (int i = 0; i < count; i++) {
        free(levels[i].bits);
        free(levels[i].usable);
    }
}

/* pixels that differ, and pixels compared, with img moved by (dx, dy) */
static void mtb_difference(const mtb *ref, const mtb *img, int dx, int dy, long *differ, long *compared)
{
    long d = 0, n = 0;
    int x0 = dx < 0 ? -dx : 0, x1 = dx > 0 ? ref->w - dx : ref->w;
    int y0 = dy < 0 ? -dy : 0, y1 = dy > 0 ? ref->h - dy : ref->h;
    for (int y = y0; y < y1; y++) {
        const unsigned char *rb = ref->bits + (size_t)y * ref->w, *ru = ref->usable + (size_t)y * ref->w;
        const unsigned char *ib = img->bits + (size_t)(y + dy) * img->w + dx;
        const unsigned char *iu = img->usable + (size_t)(y + dy) * img->w + dx;
        for (int x = x0; x < x1; x++) {
            int both = ru[x] & iu[x];
            n += both;
            d += (rb[x] ^ ib[x]) & both;
        }
    }
    *differ = d;
    *compared = n;
}

/* the best of the nine shifts around (*dx, *dy); true if it moved */
static int mtb_search(const mtb *ref, const mtb *img, int *dx, int *dy, long *differ, long *compared)
{
    int bx = *dx, by = *dy;
    long best = -1;
    for (int sy = *dy - 1; sy <= *dy + 1; sy++)
        for (int sx = *dx - 1; sx <= *dx + 1; sx++) {
            long d, n;
            mtb_difference(ref, img, sx, sy, &d, &n);
            if (best < 0 || d < best || (d == best && sx == *dx && sy == *dy)) {
                best = d;
                bx = sx;
                by = sy;
                *differ = d;
                *compared = n;
            }
        }
    int moved = bx != *dx || by != *dy;
    *dx = bx;
    *dy = by;
    return moved;
}

int align_translation(const image *ref, const image *img, int iterations, int *dx, int *dy)
{
    mtb a[MTB_LEVELS], b[MTB_LEVELS];
    int na = 0, nb = 0;
    int err = mtb_pyramid(ref, a, &na);
    if (err == OK)
        err = mtb_pyramid(img, b, &nb);
    *dx = *dy = 0;
    if (err == OK) {
        long differ = 0, compared = 0;
        for (int level = na - 1; level >= 0; level--) {
            *dx *= 2;
            *dy *= 2;
            mtb_search(&a[level], &b[level], dx, dy, &differ, &compared);
        }
        /* further iterations refine the shift at full size until it stays */
        for (int i = 1; i < iterations && mtb_search(&a[0], &b[0], dx, dy, &differ, &compared); i++)
            ;
        if (compared < (long)ref->w * ref->h / 100) {
            /* no structure to align by: the pictures stay as they are */
            *dx = *dy = 0;
        } else if (differ * 100 > compared * 45) {
            /* at the best shift the pictures still disagree about as much as unrelated ones */
            err = ERR_ALIGN;
        }
    }
    mtb_free(a, na);
    mtb_free(b, nb);
    return err;
}

int image_shift(const image *src, image *dst, int dx, int dy)
{
    if (image_alloc(dst, src->w, src->h, src->c) != OK)
        return ERR_MEMORY;
    for (int y = 0; y < src->h; y++)
        for (int x = 0; x < src->w; x++)
            memcpy(dst->px + ((size_t)y * src->w + x) * src->c,
                   src->px + ((size_t)clampi(y + dy, 0, src->h - 1) * src->w + clampi(x + dx, 0, src->w - 1)) * src->c,
                   src->c * sizeof(float));
    return OK;
}

/* ------------------------------------------------------------------------------------------
 * exposure fusion: per-pixel weights for contrast, saturation and well-exposedness
 */

int fusion_weights(const image *imgs, int n, const fusion_params *p, image *weights)
{
    int w = imgs[0].w, h = imgs[0].h;
    float es = p->weights[0] / 100.0f, ee = p->weights[1] / 100.0f, ec = p->weights[2] / 100.0f;
    float spread = 2.0f * p->sigma * p->sigma;
    image grey;
    if (image_alloc(&grey, w, h, 1) != OK)
        return ERR_MEMORY;
    for (int i = 0; i < n; i++)
        weights[i].px = NULL;
    for (int i = 0; i < n; i++) {
        if (image_alloc(&weights[i], w, h, 1) != OK) {
            for (int j = 0; j < i; j++)
                image_free(&weights[j]);
            image_free(&grey);
            return ERR_MEMORY;
        }
        const float *px = imgs[i].px;
        for (size_t k = 0; k < (size_t)w * h; k++)
            grey.px[k] = LUMA(px + 3 * k);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                size_t k = (size_t)y * w + x;
                const float *c = px + 3 * k;
                float *g = grey.px;
                float laplace = g[(size_t)y * w + clampi(x - 1, 0, w - 1)] + g[(size_t)y * w + clampi(x + 1, 0, w - 1)]
                              + g[(size_t)clampi(y - 1, 0, h - 1) * w + x] + g[(size_t)clampi(y + 1, 0, h - 1) * w + x]
                              - 4.0f * g[k];
                float mean = (c[0] + c[1] + c[2]) / 3.0f;
                float saturation = sqrtf(((c[0] - mean) * (c[0] - mean) + (c[1] - mean) * (c[1] - mean)
                                        + (c[2] - mean) * (c[2] - mean)) / 3.0f);
                float exposed = expf(-((c[0] - p->mid) * (c[0] - p->mid) + (c[1] - p->mid) * (c[1] - p->mid)
                                       + (c[2] - p->mid) * (c[2] - p->mid)) / spread);
                weights[i].px[k] = powf(saturation, es) * powf(fabsf(laplace), ec) * powf(exposed, ee) + 1e-12f;
            }
    }
    image_free(&grey);
    /* normalised: the weights of one pixel add up to one */
    for (size_t k = 0; k < (size_t)w * h; k++) {
        float sum = 0;
        for (int i = 0; i < n; i++)
            sum += weights[i].px[k];
        for (int i = 0; i < n; i++)
            weights[i].px[k] /= sum;
    }
    return OK;
}

/* Gaussian pyramid step: blurred with 1 4 6 4 1 and halved */
static int pyramid_reduce(const image *src, image *dst)
{
    static const float k[5] = { 1 / 16.0f, 4 / 16.0f, 6 / 16.0f, 4 / 16.0f, 1 / 16.0f };
    int c = src->c, w = (src->w + 1) / 2, h = (src->h + 1) / 2;
    image tmp;
    if (image_alloc(&tmp, w, src->h, c) != OK)
        return ERR_MEMORY;
    if (image_alloc(dst, w, h, c) != OK) {
        image_free(&tmp);
        return ERR_MEMORY;
    }
    for (int y = 0; y < src->h; y++)
        for (int x = 0; x < w; x++)
            for (int ch = 0; ch < c; ch++) {
                float s = 0;
                for (int i = -2; i <= 2; i++)
                    s += k[i + 2] * src->px[((size_t)y * src->w + clampi(2 * x + i, 0, src->w - 1)) * c + ch];
                tmp.px[((size_t)y * w + x) * c + ch] = s;
            }
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
            for (int ch = 0; ch < c; ch++) {
                float s = 0;
                for (int i = -2; i <= 2; i++)
                    s += k[i + 2] * tmp.px[((size_t)clampi(2 * y + i, 0, src->h - 1) * w + x) * c + ch];
                dst->px[((size_t)y * w + x) * c + ch] = s;
            }
    image_free(&tmp);
    return OK;
}

/* the inverse step, src doubled and blurred, added to dst (which is twice as large, rounded down) */
static void pyramid_expand_add(const image *src, image *dst, float sign)
{
    static const float even[3] = { 1 / 8.0f, 6 / 8.0f, 1 / 8.0f };
    int c = src->c;
    for (int y = 0; y < dst->h; y++)
        for (int x = 0; x < dst->w; x++) {
            int ny = (y & 1) ? 2 : 3, nx = (x & 1) ? 2 : 3;
            for (int ch = 0; ch < c; ch++) {
                float s = 0;
                for (int j = 0; j < ny; j++) {
                    int sy = (y & 1) ? (y - 1) / 2 + j : y / 2 - 1 + j;
                    float wy = (y & 1) ? 0.5f : even[j];
                    for (int i = 0; i < nx; i++) {
                        int sx = (x & 1) ? (x - 1) / 2 + i : x / 2 - 1 + i;
                        float wx = (x & 1) ? 0.5f : even[i];
                        s += wy * wx * src->px[((size_t)clampi(sy, 0, src->h - 1) * src->w + clampi(sx, 0, src->w - 1)) * c + ch];
                    }
                }
                dst->px[((size_t)y * dst->w + x) * c + ch] += sign * s;
            }
        }
}

#define MAX_LEVELS 12

/* acc += weight times the Laplacian level: g less the expanded next level (none at the top) */
static int add_level(image *acc, const image *g, const image *weight, const image *next)
{
    image lap;
    if (image_alloc(&lap, g->w, g->h, 3) != OK)
        return ERR_MEMORY;
    memcpy(lap.px, g->px, (size_t)g->w * g->h * 3 * sizeof(float));
    if (next)
        pyramid_expand_add(next, &lap, -1.0f);
    for (size_t k = 0; k < (size_t)g->w * g->h; k++)
        for (int ch = 0; ch < 3; ch++)
            acc->px[3 * k + ch] += weight->px[k] * lap.px[3 * k + ch];
    image_free(&lap);
    return OK;
}

/* Laplacian pyramids of the images, weighted by Gaussian pyramids of their weights */
static int blend_pyramid(const image *imgs, const image *weights, int n, image *out)
{
    int w = imgs[0].w, h = imgs[0].h, levels = 1;
    while (levels < MAX_LEVELS && ((w >> levels) >= 4 && (h >> levels) >= 4))
        levels++;
    image acc[MAX_LEVELS];
    int err = OK, made = 0;
    for (int l = 0, lw = w, lh = h; l < levels; l++, lw = (lw + 1) / 2, lh = (lh + 1) / 2, made++) {
        if (image_alloc(&acc[l], lw, lh, 3) != OK) {
            err = ERR_MEMORY;
            break;
        }
        memset(acc[l].px, 0, (size_t)lw * lh * 3 * sizeof(float));
    }
    for (int i = 0; i < n && err == OK; i++) {
        image g = imgs[i], wt = weights[i];
        int own = 0;    /* g and wt are this function's own from the second level on */
        for (int l = 0; l < levels; l++) {
            image next = { 0 }, nextw = { 0 };
            int last = l + 1 == levels;
            if (processing_stopped())
                err = ERR_STOPPED;
            if (err == OK && !last)
                err = pyramid_reduce(&g, &next);
            if (err == OK && !last)
                err = pyramid_reduce(&wt, &nextw);
            if (err == OK)
                err = add_level(&acc[l], &g, &wt, last ? NULL : &next);
            if (own) {
                image_free(&g);
                image_free(&wt);
            }
            g = next;
            wt = nextw;
            own = 1;
            if (err != OK) {
                image_free(&g);
                image_free(&wt);
                break;
            }
        }
    }
    if (err == OK) {
        /* collapse, coarse to fine */
        for (int l = levels - 1; l > 0; l--)
            pyramid_expand_add(&acc[l], &acc[l - 1], 1.0f);
        *out = acc[0];
        for (int l = 1; l < made; l++)
            image_free(&acc[l]);
    } else {
        for (int l = 0; l < made; l++)
            image_free(&acc[l]);
    }
    return err;
}

int fusion_blend(const image *imgs, const image *weights, int n, int method, image *out)
{
    int w = imgs[0].w, h = imgs[0].h;
    if (method == 0) {
        int err = blend_pyramid(imgs, weights, n, out);
        if (err != OK)
            return err;
    } else {
        if (image_alloc(out, w, h, 3) != OK)
            return ERR_MEMORY;
        for (size_t k = 0; k < (size_t)w * h; k++)
            for (int ch = 0; ch < 3; ch++) {
                float s = 0;
                for (int i = 0; i < n; i++)
                    s += weights[i].px[k] * imgs[i].px[3 * k + ch];
                out->px[3 * k + ch] = s;
            }
    }
    for (size_t k = 0; k < (size_t)w * h * 3; k++)
        out->px[k] = clampf(out->px[k]);
    return OK;
}

void stretch_contrast(image *im)
{
    enum { BINS = 1024 };
    int hist[BINS];
    size_t count = (size_t)im->w * im->h, seen = 0;
    int lo = 0, hi = BINS - 1;
    memset(hist, 0, sizeof(hist));
    for (size_t k = 0; k < count; k++)
        hist[(int)(clampf(LUMA(im->px + 3 * k)) * (BINS - 1))]++;
    while (lo < BINS - 1 && (seen += hist[lo]) < count / 200)
        lo++;
    for (seen = 0; hi > 0 && (seen += hist[hi]) < count / 200; hi--)
        ;
    if (hi <= lo)
        return;
    float black = (float)lo / (BINS - 1), range = (float)(hi - lo) / (BINS - 1);
    for (size_t k = 0; k < count * 3; k++)
        im->px[k] = clampf((im->px[k] - black) / range);
}

/* ------------------------------------------------------------------------------------------
 * contrast and colour
 */

/* one box blur pass of the given radius along lines of n samples, stride apart */
static void box_line(float *line, int n, size_t stride, int radius, float *buf)
{
    for (int i = 0; i < n; i++)
        buf[i] = line[i * stride];
    float sum = 0;
    for (int i = -radius; i <= radius; i++)
        sum += buf[clampi(i, 0, n - 1)];
    for (int i = 0; i < n; i++) {
        line[i * stride] = sum / (2 * radius + 1);
        sum += buf[clampi(i + radius + 1, 0, n - 1)] - buf[clampi(i - radius, 0, n - 1)];
    }
}

int enhance_local_contrast(image *im, int radius, float amount)
{
    if (radius <= 0 || amount == 0.0f)
        return OK;
    int w = im->w, h = im->h;
    image blur;
    float *buf = malloc((size_t)(w > h ? w : h) * sizeof(float));
    if (!buf || image_alloc(&blur, w, h, 1) != OK) {
        free(buf);
        return ERR_MEMORY;
    }
    for (size_t k = 0; k < (size_t)w * h; k++)
        blur.px[k] = LUMA(im->px + 3 * k);
    /* three box passes each way come close to a Gaussian */
    for (int pass = 0; pass < 3 && !processing_stopped(); pass++) {
        for (int y = 0; y < h; y++)
            box_line(blur.px + (size_t)y * w, w, 1, radius, buf);
        for (int x = 0; x < w; x++)
            box_line(blur.px + x, h, w, radius, buf);
    }
    free(buf);
    if (processing_stopped()) {
        image_free(&blur);
        return ERR_STOPPED;
    }
    for (size_t k = 0; k < (size_t)w * h; k++) {
        float *c = im->px + 3 * k;
        float lift = amount * (LUMA(c) - blur.px[k]);
        for (int ch = 0; ch < 3; ch++)
            c[ch] = clampf(c[ch] + lift);
    }
    image_free(&blur);
    return OK;
}

void adjust_color(image *im, float gain, float saturation, float lightness)
{
    float s = saturation / 100.0f, l = lightness / 100.0f;
    for (size_t k = 0; k < (size_t)im->w * im->h; k++) {
        float *c = im->px + 3 * k;
        for (int ch = 0; ch < 3; ch++)
            c[ch] *= 1.0f + gain;
        float y = LUMA(c);
        for (int ch = 0; ch < 3; ch++) {
            float v = clampf(y + (c[ch] - y) * s);
            c[ch] = l >= 0 ? v + (1.0f - v) * l : v * (1.0f + l);
        }
    }
}
