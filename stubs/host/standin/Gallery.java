/* Part of the stand-in server: a product's photo gallery; its cover photo is the product's picture. */
package standin;

import static standin.Call.maps;
import static standin.Call.number;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class Gallery {
    static final int LIMIT = 12;

    private Gallery() { }

    static void register(Map<String, ManagerServer.Route> routes) {
        routes.put("gallery_photo", Gallery::photo);
        routes.put("gallery_save", Gallery::save);
    }

    /** What the product detail shows of the gallery. */
    static Map<String, Object> of(Map<String, Object> product) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> photo : maps(product, "photos"))
            items.add(Call.of("id", photo.get("id"), "source", "photo:" + photo.get("id"), "preview", thumbnail(photo.get("image")), "cover", Boolean.TRUE.equals(photo.get("cover")),
                    "can_edit", true, "can_delete", true));
        return Call.of("items", items, "can_add", items.size() < LIMIT, "limit", LIMIT, "has_more", false, "updated", String.valueOf(number(product.get("updated"))));
    }

    private static Map<String, Object> find(Call call, Map<String, Object> product) throws Exception {
        Map<String, Object> photo = Call.find(maps(product, "photos"), "id", call.integer("photo_id"));
        if (photo == null || !call.str("source").equals("photo:" + call.integer("photo_id"))) throw ManagerServer.userError("Fotoğraf bulunamadı.");
        return photo;
    }

    private static Map<String, Object> photo(Call call) throws Exception {
        Map<String, Object> product = Records.get(call, "products", call.integer("record_id"));
        Map<String, Object> photo = find(call, product);
        return Call.of("image_preview", photo.get("image"), "updated", String.valueOf(number(product.get("updated"))), "name", photo.getOrDefault("name", ""));
    }

    private static Map<String, Object> save(Call call) throws Exception {
        return call.once(() -> {
            Map<String, Object> product = Records.get(call, "products", call.integer("record_id"));
            Actions.fresh(product, call.str("updated"));
            List<Map<String, Object>> photos = maps(product, "photos");
            switch (call.str("operation")) {
                case "create": {
                    if (photos.size() >= LIMIT) throw ManagerServer.userError("En fazla " + LIMIT + " fotoğraf eklenebilir.");
                    long id = 1;
                    for (Map<String, Object> photo : photos) id = Math.max(id, number(photo.get("id")) + 1);
                    photos.add(Call.of("id", id, "name", call.str("name").trim(), "image", picture(call), "cover", photos.isEmpty()));
                    break;
                }
                case "update": { Map<String, Object> photo = find(call, product); photo.put("image", picture(call)); photo.put("name", call.str("name").trim()); break; }
                case "cover": { Map<String, Object> chosen = find(call, product); for (Map<String, Object> photo : photos) photo.put("cover", photo == chosen); break; }
                case "delete": {
                    Map<String, Object> gone = find(call, product);
                    photos.remove(gone);
                    if (Boolean.TRUE.equals(gone.get("cover")) && !photos.isEmpty()) photos.get(0).put("cover", true);
                    break;
                }
                default: throw ManagerServer.userError("Bilinmeyen fotoğraf işlemi.");
            }
            product.put("image", "");
            for (Map<String, Object> photo : photos) if (Boolean.TRUE.equals(photo.get("cover"))) product.put("image", photo.get("image"));
            Records.touch(product);
            return Call.of("record", Records.detail(call, "products", product), "record_id", product.get("id"));
        });
    }

    /** A card's new picture becomes the cover photo; a removed one takes the cover photo with it. */
    static void cover(Map<String, Object> product) {
        List<Map<String, Object>> photos = maps(product, "photos");
        Map<String, Object> cover = null;
        for (Map<String, Object> photo : photos) if (Boolean.TRUE.equals(photo.get("cover"))) cover = photo;
        String picture = String.valueOf(product.get("image"));
        if (picture.isEmpty()) {
            photos.remove(cover);
            if (!photos.isEmpty()) { photos.get(0).put("cover", true); product.put("image", photos.get(0).get("image")); }
        } else if (cover != null) cover.put("image", picture);
        else {
            long id = 1;
            for (Map<String, Object> photo : photos) id = Math.max(id, number(photo.get("id")) + 1);
            photos.add(0, Call.of("id", id, "name", "Ana fotoğraf", "image", picture, "cover", true));
        }
    }

    /** A small JPEG copy of a Base64 picture for lists and the gallery strip, about 192 px on the long side; "" when there is none. */
    static String thumbnail(Object picture) {
        if (picture == null || picture.toString().isEmpty()) return "";
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(java.util.Base64.getMimeDecoder().decode(picture.toString())));
            if (image == null) return "";
            double scale = Math.min(1, 192.0 / Math.max(image.getWidth(), image.getHeight()));
            int width = Math.max(1, (int) Math.round(image.getWidth() * scale)), height = Math.max(1, (int) Math.round(image.getHeight() * scale));
            BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D canvas = small.createGraphics();
            canvas.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            canvas.drawImage(image, 0, 0, width, height, java.awt.Color.WHITE, null);
            canvas.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(small, "jpg", out);
            return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException | IllegalArgumentException unreadable) { return ""; }
    }

    /** The sent picture: Base64 of a JPEG or PNG within 512 KiB. */
    static String picture(Call call) throws ManagerServer.Fail { return picture(call, call.str("picture")); }

    static String picture(Call call, String picture) throws ManagerServer.Fail {
        byte[] bytes;
        try { bytes = java.util.Base64.getMimeDecoder().decode(picture); } catch (IllegalArgumentException e) { throw ManagerServer.userError("Fotoğraf okunamadı."); }
        boolean jpeg = bytes.length > 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8, png = bytes.length > 8 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        if (!jpeg && !png) throw ManagerServer.userError("Fotoğraf JPEG veya PNG olmalı.");
        if (bytes.length > 512 * 1024) throw ManagerServer.userError("Fotoğraf 512 KB'den büyük.");
        return picture;
    }
}
