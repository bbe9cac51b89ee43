package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*==============================================================================
  Clase:
      Gfx

  Descripcion:
      clase para dibujar graficos, permite cargar imagenes desde archivos
      'PNG' o 'JPG' y dibujarlas completas o por frames.
      Se utilizan tablas para el acceso a las imagenes, secuencias de
      imagenes para lograr animaciones y texturas por medio de transformadas.

==============================================================================*/
public final class Gfx
{
        /**
         * Must be set before drawing; fills, clip resets and frame culling use them.
         */
        public static int screenWidth  = 0;
        public static int screenHeight = 0;

        //identificadores del archivo (en big-endian)
        private static final short FILE_ID1 = (short)0x4754;
        private static final short FILE_ID2 = (short)0x0501;


        private static final short BLOCK_SPRITES  = (short)0x4954;
        private static final short BLOCK_ANIMS    = (short)0x414E;
        private static final short BLOCK_INTENTRY = (short)0x434F;
        private static final short BLOCK_FONTS    = (short)0x464E;
        private static final short BLOCK_TEXTURES = (short)0x4654;

        // bits usados para cada valor de las texturas
        private static final int TEXTURE_BITS = 16;


        /**
         * Null until a table with an integer block loads; getIntEntry throws until then.
         */
        private static int[] intEntries = null;//acceso directo de enteros


        //fuentes
        private static Font[] fonts = null;
        private static int[][] fontOffsets = null;//desplazamiento para cada fuente
        private static int fontIndex = -1;//indice de la fuente actual


        //imagenes
        private static Image[] images = null;//arreglo de imagenes

        //estructura de imagenes:
        //0 indice 0: ancho de un frame de la imagen
        //1 indice 1: alto de un frame de la imagen
        //2 indice 2: columnas
        //3 indice 3: filas
        //4 indice 4: alineamiento por defecto
        //5 indice 5: desplazamiento horizontal
        //6 indice 6: desplazamiento vertical
        //7 indice 7: flags mezclados con los 4 bits del formato (png o jpg)
        //8 indice 8: 16 bits con hasta 16 flags que denotan alguna caracteristica de la imagen
        //9 indice 9: valor => 0: se descarta la imagen, bit 1: se mantiene cargada, bit 2: se carga por alias
        //10 indice 10: imagen asociada (atlas o alias)
        //11 indice 11: valor leido con la imagen asociada (-1 la desactiva)
        private static short[][] spriteData = null;//datos de las imagenes (columnas, filas, desplazamientos, flags, etc)
        private static short[] transformData = null;//datos de texturas transformadas (tamanho, posicion, desplazamiento y transformada)

        //estructura de transformadas:
        //0 indice 0: ancho de la transformada ('0' -> ancho del sprite)
        //1 indice 1: alto de la transformada ('0' -> alto del sprite)
        //2 indice 2: ancho != 0 -> posicion x en la imagen | ancho == 0 -> columna
        //3 indice 3: ancho != 0 -> posicion y en la imagen | ancho == 0 -> fila
        //4 indice 4: desplazamiento horizontal
        //5 indice 5: desplazamiento vertical
        //6 indice 6: transformada (rotacion / espejo)

        //estructura de secuencias de animacion:
        //0 indice 0: secuencia actual
        //1 indice 1: posicion del frame actual en el arreglo (frame index)
        //2 indice 2: tiempo base
        //3 indice 3: tiempo de fin de la secuencia
        //4 indice 4: transformada del frame actual (transform)
        private static short[][] animSequences = null;//secuencias de imagenes

        private static int[][] reservedTable = null;

        /**
         * Read only by the next reloadImages call, which resets it to -1.
         */
        private static short imageOverride       = -1;//si es distinto de -1 fuerza el uso de la imagen asociada
        private static Sprite[] sprites          = null;

        //grillas
        public static Image[][] imageGrid   = null;//arreglo para las imagenes de los grids


        //procedimientos y funciones internas ----------------------------------

        /*
         * permite rellenar todo el fondo con el color especificado
         */
         public static void fillBackground(Graphics g, int col)
         {
             g.setColor(col);
             g.fillRect(0, 0, screenWidth, screenHeight);
         }


         /*
          * permite resetear el clip al valor default (todo el ancho y alto de
          * la pantalla)
          */
         public static void resetClip(Graphics g)
         {
             g.setClip(0, 0, screenWidth, screenHeight);
         }


        /*
         * funcion que se encarga de dibujar un ninepatch
         *
         * ------------------------------------------------------
         *              |  region_0 ||| region_1 | region_2
         * -------------+-----------||+----------+-----------
         *  region_7    | region_8  ||| region_3
         * ------------------------------------------------------
         *              |  region_6 ||| region_5 | region_4
         */
        public static void drawNineSlice(Graphics g, int x, int y, int width, int height, int spriteID, int color)
        {
            // The sprite holds a 3x3 grid of frames; frame values pack the column in the low
            // nibble and the row in the next, so 0, 1, 2 are the top row, 16, 17, 18 the middle
            // and 32, 33, 34 the bottom. Frame width and height must be nonzero, which
            // reloadImages sets when the image loads; with 0 the tiling loops never advance.
            int w = getSpriteWidth(spriteID);
            int h = getSpriteHeight(spriteID);

            // precalculo con valores fijos
            int startX = x;
            int startY = y;
            int endX   = (x + width) - w;
            int endY   = (y + height) - h;

            // clip's
            int clipX      = g.getClipX();
            int clipY      = g.getClipY();
            int clipWidth  = g.getClipWidth();
            int clipX2     = clipX + clipWidth;
            int clipHeight = g.getClipHeight();
            int clipY2     = clipY + clipHeight;

            // para lograr respetar el clip especificado
            // se debe recalcular el clip y dejar todo dentro de los limites
            int cx = clipX >= x ? clipX : x;
            int cy = clipY >= y ? clipY : y;
            int cw = (clipX2 >= (x + width) ? x + width : clipX2) - cx;
            int ch = (clipY2 >= (y + height) ? y + height : clipY2) - cy;

            g.setClip(cx, cy, cw, ch);

            //region_0: fijo, esquina superior izquierda
            drawSpriteAligned(g, x, y, spriteID, 0);
            g.setClip(cx, cy, width == cw ? (width - w) : width - (width - cw), height == ch ? (height - h) : (height - (height - ch)));
            y += h;

            //region_7: se repite, linea izquierda (vertical)
            do {
                drawSpriteAligned(g, startX, y, spriteID, 16);
                y += h;
            } while(y < endY);

            g.setClip(cx, cy, cw, ch);

            //region_6: fijo, esquina inferior izquierda
            drawSpriteAligned(g, startX, endY, spriteID, 32);
            startX += w;
            y       = startY;

      //-----------------------------------------------------------
            if(color == -1)
                {
                    //region_1: se repite, linea superior (horizontal)
                    do {
                        drawSpriteAligned(g, startX, y, spriteID, 1);
                        g.setClip(cx, cy, width == cw ? (width - w) : width - (width - cw), height == ch ? (height - h) : (height - (height - ch)));
                        y += h;

                        //region_8: se repiten, se rellena el fondo introduciendo los valores de x e y actuales
                        //          se recorre prestando atencion que no se salga del espacio definido (u objetivo)
                        do {
                            drawSpriteAligned(g, startX, y, spriteID, 17);
                            y += h;
                        } while(y < endY);
                        g.setClip(cx, cy, cw, ch);
                        y = endY;

                        //region_5: se repite, linea inferior (horizontal)
                        drawSpriteAligned(g, startX, y, spriteID, 33);
                        y  = startY;
                        startX += w;
                    } while(startX < endX);
                }
            else
                {
                    int sw = width - w * 2;
                    int sh = height - h * 2;

                    // The fill is skipped when the box is no larger than its border in either
                    // direction. Here y is back at startY and x is unchanged, so the fill starts
                    // just inside the top-left corner.
                    if (sw > 0 && sh > 0)
                    {
                        g.setColor(color);
                        g.fillRect(x + w, y + h, sw, sh);
                    }

                    //region_1: se repite, linea superior (horizontal)
                    g.setClip(cx, cy, width == cw ? (width - w) : width - (width - cw), ch);

                    do {
                        drawSpriteAligned(g, startX, y, spriteID, 1);

                        //region_5: se repite, linea inferior (horizontal)
                        drawSpriteAligned(g, startX, endY, spriteID, 33);
                        startX += w;
                    } while(startX < endX);
                }
        //-----------------------------------------------------------

            g.setClip(cx, cy, cw, ch);
            startX = endX;
            y      = startY;

            //region_2: fijo, esquina superior derecha
            drawSpriteAligned(g, startX, y, spriteID, 2);
            g.setClip(cx, cy, cw, height == ch ? (height - h) : (height - (height - ch)));
            y += h;

            //region_3: se repite, linea derecha (vertical)
            do {
                drawSpriteAligned(g, startX, y, spriteID, 18);
                y += h;
            } while(y < endY);

            g.setClip(cx, cy, cw, ch);

            //region_4: fijo, esquina inferior derecha
            drawSpriteAligned(g, startX, endY, spriteID, 34);
            startX += w;
            y       = startY;

            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }//end drawNineSlice


        //efectos --------------------------------------------------------------
        /*
         * efecto de diagonal
         */
        public static final void drawDiagonalHatch(Graphics g, int x, int y, int width, int height)
        {

            int x_final = x + width;
            int y_final = y + height;

            int a = 0, b = 0, c = 0, d = 0;

            int i;
            // i only takes even values: width 5 gives 4, 2, 0 and width 4 gives 2, 0, so lines
            // start on the top edge every 2 pixels.
            for(i = width + (width & 1); (i -= 2) >= 0; )
            {
                a = x + i;
                b = y;
                c = x;
                d = y + i;
                int remX = d - y_final;
                // A line that would pass the bottom edge is cut at y_final, and its end moves
                // right by the same amount to keep the 45-degree slope.
                if(remX > 0)
                {
                    c += remX;
                    d  = y_final;
                }
                g.drawLine(a, b, c, d);
            }

            // Precedence makes this (width + height) & 1, which gives i the same parity as width,
            // so each start point's coordinate sum keeps the first loop's parity and the 2-pixel
            // spacing continues unbroken around the corner.
            for(i = height + (width + height & 1); (i -= 2) >= 0;)
            {
                a = x + width;
                b = y + i;
                c = x;
                d = y + i + width;
                int remY = d - y_final;
                if(remY > 0)
                {
                    c += remY; // en x
                    d  = y_final; // en y
                }
                g.drawLine(a, b, c, d);
            }

        }


        //entradas de enteros --------------------------------------------------
        /*
         * permite obtener una entrada del arreglo 'intEntries'
         */
        public static final int getIntEntry(int pos)
        {
            return intEntries[pos];
        }


        //utilidades -----------------------------------------------------------
        public static final int packRgb(int r, int g, int b)
        {
            // Channels must be 0..255; nothing is masked.
            return (r << 16) | (g << 8) | b;
        }

        public static final int blendColor(int c1, int c2, int t)
        {
            return blendColorScaled(c1, c2, t, 100);
        }

        /**
         * Blends each channel by t/b with truncating division: 0x000000 to 0xFF0000 at t 50 of 100
         * gives 0x7F0000. t is expected in 0..b; outside it a channel leaves 0..255.
         */
        public static final int blendColorScaled(int c1, int c2, int t, int b)
        {
            // r,g,b
            int r = (c1 >> 16) & 0xFF;
            int g = (c1 >> 8) & 0xFF;
            int v = c1 & 0xFF;
            r += (((c2 >> 16) & 0xFF) - r) * t / b;
            g += (((c2 >> 8)  &  0xFF) - g) * t / b;
            v += ((c2 & 0xFF) - v) * t / b;
            return packRgb(r, g, v);
        }

        //fuentes --------------------------------------------------------------
        /*
         * funcion que permite obtener acceso a una fuente
         */
         public static Font getFont(int i)
         {
             // Out-of-range indices, including -1, fall back to the default font.
             return (fonts != null && i < fonts.length && i >= 0) ? fonts[i] : Font.getDefaultFont();
         }


         /*
          * funcion accesoria para las fuentes (uso interno)
          * obtiene el indice de la fuente actual
          */
         public static int getFontIndex()
         {
             return fontIndex;
         }


         /*
          * funcion que permite cambiar la fuente actual para dibujar con el
          * respectivo Graphics solicitado
          */
         public static void setFont(Graphics g, int i)
         {
             if(fonts != null && i < fonts.length && i >= 0)
             {
                 fontIndex = i;
                 g.setFont(fonts[i]);
             }
             else
             {
                 // -1 marks that the default font is active.
                 fontIndex = -1;
                 g.setFont(Font.getDefaultFont());
             }
         }


        /*
         * permite calcular el ancho de un string basado en la fuente indicada
         */
        public static int stringWidth(String s, Font f)
        {
            // Sums per-character widths; s must not be null.
            int w = 0;
            int i = s.length();
            while(--i >= 0)
            {
                w += f.charWidth(s.charAt(i));
            }

            return w;
        }

        /*
         * permite obtener la altura de una fuente
         *
         * fontIndex - indice de la fuente asociada con a 'fontOffsets'
         */
        public static int getFontHeight(int fontIndex)
        {
            // For loaded fonts this is the measured height plus the extra value, not
            // Font.getHeight.
            return (fonts != null && fontIndex < fonts.length && fontIndex >= 0) ? (fontOffsets[fontIndex][3] + 0) : (Font.getDefaultFont().getHeight() + 0);
        }


        /*
         * funcion que permite calcular el desplazamiento de una fuente
         * y asociarlo a un id de la misma
         *
         * solo se calcula para las fuentes cuyo alto sea '-1'
         *
         * esto permite centrar con precision las fuentes
         */

        private static void computeFontOffsets()
        {
            int total = fonts.length;
            Image img = null;
            Graphics g = null;
            int[] buf = null;

            for (int id = 0; id < total; id++)
            {
                if (fontOffsets[id][3] == -1)
                {
                    final int margin = 7; // margen para evitar recortar las letras
                    int h = fonts[id].getHeight() + (margin * 2);
                    int w = fonts[id].stringWidth("\u00c4g)") + (margin * 2);

                    // extrae el offset inicial de la fuente
                    if (img == null || img.getWidth() != w || img.getHeight() != h)
                    {
                        buf = new int[h * w];
                        img = Image.createImage(w, h);
                        g = img.getGraphics();
                    }

                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, w, h);
                    g.setFont(fonts[id]);
                    g.setColor(0x000000);
                    g.drawString("\u00c4g)", margin, margin, Graphics.LEFT | Graphics.TOP);

                    // encuentra rectangulo minimo conteniendo los pixeles listos para obtener el offset necesario
                    int x0 = -1;
                    int y0 = -1;
                    int y1 = -1;
                    img.getRGB(buf, 0, w, 0, 0, w, h);
                    // Pixel 0 lies inside the margin, so it gives the background color; any pixel
                    // differing from it counts as ink.
                    int c = buf[0] & 0xFFFFFF;

                    for (int i = 1; i < buf.length; i++)
                    {
                        int y = i / w;
                        int x = i % w;
                        if ((buf[i] & 0xFFFFFF) != c)
                        {
                            if (x < x0|| x0 == -1) x0 = x;
                            if (y < y0|| y0 == -1) y0 = y;
                            // Only the left edge is tracked horizontally; the ink's width is not
                            // needed.
                            if (y > y1|| y1 == -1) y1 = y;
                        }
                    }

                    // ajusta el alto si es menor al de la fuente
                    int ofsY = 0;
                    // Ink rows 5 to 14 give bh 9; with font height 12, ofsY is (12-9)/2 = 1 and bh
                    // becomes 11. If nothing was drawn, all bounds stay -1 and bh is 0 before
                    // padding.
                    int bh = y1 - y0;
                    if (bh < fonts[id].getHeight())
                    {
                        ofsY = (fonts[id].getHeight() - bh) / 2;
                        bh += ofsY * 2;
                    }

                    int ofs_x = margin - x0;
                    // These shift later drawText calls so the ink's left and top edges land on the
                    // requested point, plus half the padding vertically; they add to the values
                    // read from the file.
                    int ofs_y = margin - y0 + ofsY;
                    fontOffsets[id][0] += ofs_x;
                    fontOffsets[id][1] += ofs_y;
                    fontOffsets[id][3] = bh;
                }//end if

                // suma el offset especificado
                fontOffsets[id][3] += fontOffsets[id][2];
            }//end for

            img = null;
            g = null;
            buf = null;
            System.gc();
        }//end computeFontOffsets


        //cargar tabla grafica -------------------------------------------------
        /*
         * permite cargar la tabla grafica completa con datos de imagenes,
         * tamanhos, transformadas, secuencias de animacion, fuentes, etc
         */
        public static void loadGraphicsTable(String path)
        {
            InputStream in = AppUtil.openResource(path);
            if (in == null)
            {
                HG.logInfo(new StringBuffer().append("Config file not found: ").append(path).toString());
                return;
            }

            try
            {
                DataInputStream din = new DataInputStream(in);

                //verifica el formato del archivo
                short fileID1 = din.readShort();
                short fileID2 = din.readShort();
                // A wrong header leaves all tables untouched and logs nothing.
                if (fileID1 == FILE_ID1 && fileID2 == FILE_ID2)
                {
                    for (;;)
                    {
                        // Reading stops at block ID -1; running out of data before that throws
                        // EOFException, which the catch logs, keeping whatever tables were already
                        // built.
                        int blockID = din.readShort();
                        if (blockID == -1) break;
                        // The size is only used to skip unknown blocks; known blocks are parsed
                        // field by field and must match their declared size exactly, or every
                        // following block ID is read from the wrong place.
                        int blockSize = din.readShort();

                        switch (blockID)
                        {
                            case BLOCK_SPRITES:
                            {
                                // Counts are signed shorts; above 32767 they turn negative and the
                                // allocation throws, ending the load through the catch.
                                int size = din.readShort();
                                spriteData = new short[size][];
                                images = new Image[size]; // imagenes
                                for (int i = 0; i < size; i++)
                                {
                                    int light_img = din.readByte() & 0xFF;
                                    // A flag byte of 0xFF marks an empty slot; spriteData[i] stays
                                    // null and hasSprite reports false.
                                    if (light_img != 0xFF)
                                    {
                                        short[] data = spriteData[i] = new short[12];
                                        // The flag byte moves to bits 8-15 so it can share data[7]
                                        // with the format nibble in bits 0-3.
                                        int light = light_img << 8;

                                        // se verifica si es una imagen asociada a otra
                                        if ((light & 0x200) != 0)
                                        {
                                            int index = din.readShort();
                                            System.arraycopy(spriteData[index], 0, data, 0, data.length); // copia los mismos parametros de la imagen asociada
                                            data[7] |= light;
                                            data[10] = (short)index; // imagen asociada
                                        }
                                        else
                                        {
                                            // posicion 0 y 1 no se setean
                                            int fi = din.readByte();
                                            int fn = din.readByte();
                                            data[7] = (short)(light | fi); // combinar los flags con el formato
                                            // Columns come from the high nibble and rows from the
                                            // low one: 0x32 gives 3 columns and 2 rows.
                                            data[2] = (short)((fn >> 4) & 0xF); // columnas
                                            data[3] = (short)((fn >> 0) & 0xF); // filas
                                            data[4] = (short)din.readByte(); // alineamiento
                                            data[5] = (short)din.readShort(); //offset x
                                            data[6] = (short)din.readShort(); //offset y
                                            data[8] = (short)din.readShort(); // flags
                                            if ((light & 0x100) != 0)
                                            {
                                                data[10] = (short)din.readShort();
                                                // readByte is signed, so a stored 0xFF arrives as
                                                // -1, which turns the linked image off in
                                                // reloadImages.
                                                data[11] = (short)din.readByte();
                                            }
                                        }
                                    }
                                }//end for
                                break;
                            }

                            case BLOCK_TEXTURES:
                            {
                                int size = din.readShort();
                                transformData = new short[size * 7];
                                for (int i = 0; i < size; i++)
                                {
                                    final int start = i * 7;
                                    // TEXTURE_BITS is a constant, so only the 16-bit layout is
                                    // read; both layouts store position before size in the file,
                                    // and the transform is always one byte.
                                    switch (TEXTURE_BITS)
                                    {
                                        case 8:
                                        {
                                            transformData[start + 2] = (short)din.readUnsignedByte();
                                            transformData[start + 3] = (short)din.readUnsignedByte();
                                            transformData[start + 0] = (short)din.readUnsignedByte();
                                            transformData[start + 1] = (short)din.readUnsignedByte();
                                            transformData[start + 4] = (short)din.readByte();
                                            transformData[start + 5] = (short)din.readByte();
                                            transformData[start + 6] = (short)din.readByte();
                                            break;
                                        }

                                        case 16:
                                        {
                                            transformData[start + 2] = (short)din.readShort();
                                            transformData[start + 3] = (short)din.readShort();
                                            transformData[start + 0] = (short)din.readShort();
                                            transformData[start + 1] = (short)din.readShort();
                                            transformData[start + 4] = (short)din.readShort();
                                            transformData[start + 5] = (short)din.readShort();
                                            transformData[start + 6] = (short)din.readByte();
                                            break;
                                        }
                                    }
                                }
                                break;
                            }

                            case BLOCK_INTENTRY:
                            {
                                int n = din.readShort();
                                intEntries = new int[n];
                                for (int i = 0; i < n; i++) intEntries[i] = din.readInt();
                                break;
                            }

                            case BLOCK_ANIMS:
                            {
                                int n = din.readShort();
                                animSequences = new short[n][];
                                for (int i = 0; i < n; i++)
                                {
                                    int len = din.readShort();
                                    // Each sequence holds len+2 shorts: [0] duration, [1] next
                                    // sequence, then the frame values from index 2, which
                                    // playAnimation and advanceAnimation rely on.
                                    short[] anim = animSequences[i] = new short[len + 2];
                                    for (int j = 0; j < len + 2; j++)
                                    {
                                        anim[j] = (short)din.readShort();
                                    }
                                }
                                break;
                            }

                            case BLOCK_FONTS:
                            {
                                int n = din.readShort();
                                fonts = new Font[n];
                                fontOffsets = new int[n][4]; // declaracion: x, y, alto extra, alto
                                for (int i = 0; i < n; i++)
                                {
                                    int f = din.readByte();
                                    if (f == -1) fonts[i] = Font.getDefaultFont();
                                    else fonts[i] = Font.getFont((f & 0x60), (f & 0x07), (f & 0x18));
                                    fontOffsets[i][0] = din.readByte();
                                    fontOffsets[i][1] = din.readByte();
                                    fontOffsets[i][2] = din.readByte();
                                    // A height of -1 asks computeFontOffsets to measure the font
                                    // from rendered pixels.
                                    fontOffsets[i][3] = din.readByte();
                                }
                                // Needs fonts and fontOffsets fully filled, so it runs only after
                                // the whole fonts block is read.
                                computeFontOffsets();
                                break;
                            }

                            default:
                            {
                                din.skipBytes(blockSize);
                                break;
                            }
                        }
                    }
                }//end if
            }
            catch(Throwable e)
            {
                HG.logError(e, "Gfx.readGraphicsTable()");
            }
            finally {
                // Closes the stream on every path, after errors too.
                try { in.close(); } catch (Throwable e) {}
            }
        }//end loadGraphicsTable




        //imagenes -------------------------------------------------------------

        /*
         * permite marcar una imagen para que se cargue o se libere
         *
         * id -> identificador de la imagen
         *
         * keep -> si es TRUE, la imagen se marca para mantenerse en memoria,
         * sino se marca para liberarse en la siguiente llamada a 'reloadImages(...)'
         */
         public static void setSpriteKeep(int id, boolean keep)
         {
             // Negative ids are ignored; ids beyond the table throw.
             if(id < 0) return;

             short[] data = spriteData[id];
             if (data != null)
             {
                 if (keep) // cargar directamente y durante toda la partida
                 {
                     // Keeping an image linked to another entry also keeps that entry through bit
                     // 2 of data[9]; its slot is cleared so the next reload creates it again.
                     if (images[id] == null && (data[7] & 0x300) != 0 && data[10] != id)
                     {
                         int atlas_id = data[10];
                         spriteData[atlas_id][9] |= 0x2; // para que se cargue alias y no se libere
                         images[atlas_id] = null; // para liberar la imagen anterior asociada
                     }

                     data[9] |= 0x1; // cargar durante toda la partida
                 }
                 else data[9] = 0; // se libera al recargar
             }
         }


         /*
          * permite marcar todas las imagenes que tienen la mascara especificada
          *
          * mask -> 16 bits maximo para usar mascaras
          */
         public static void setSpritesWithFlag(int mask, boolean keep)
         {
             int i = spriteData.length;
             while(--i >= 0)
             {
                 short[] data = spriteData[i];
                 if (data != null && (data[8] & mask) != 0)
                 {
                     setSpriteKeep(i, keep);
                 }
             }//end while
         }//end setSpritesWithFlag(int, boolean)


        /*
         * funcion que se encarga de realizar una actualizacion en el arreglo de
         * imagenes, que comprende lo siguiente:
         * -libera las imagenes no marcadas
         * -carga las imagenes marcadas que aun no estan en memoria
         */
        public static void reloadImages(boolean progress)
        {
            Image img     = null;
            short[] data = null;
            short flags  = -1;
            // Progress is reported from 33 to 66: with 100 images, image 50 reports (33*50)/100 +
            // 33 = 49.
            int counter  = 33;

            //antes de cargar, liberar todas las imagenes que tengan el valor 0
            int i = 0;
            // All unmarked images are dropped before any loading so their memory can be reclaimed
            // first.
            while(i < images.length)
            {
                data = spriteData[i];
                if (data != null && data[9] == 0)
                {
                    images[i] = null;
                }
                i++;
            }
            System.gc();

            try
            {
                i = 0;
                while(i < spriteData.length)
                {
                    data   = spriteData[i];
                    if (data != null)
                    {
                        flags = data[7];

                        // solo crea la imagen si este tiene algun valor mayor a '0x0' ya sea
                        // disco ('0x1') o alias ('0x2')
                        if (data[9] != 0 && images[i] == null)
                        {
                            img = null;
                            try
                            {
                                // extrae la imagen desde disco o desde la imagen asociada
                                if ((flags & 0x300) == 0 || data[10] == i) img = Image.createImage(getImagePath(i));
                                // 0x200 shares the linked image only if it is already in memory;
                                // the linked index must be lower or kept loaded, otherwise img
                                // stays null.
                                if ((flags & 0x200) != 0) // obtiene la imagen ya cargada asociada
                                {
                                    img = images[data[10]];
                                }
                                else if ((flags & 0x100) != 0 && data[11] != -1 || imageOverride != -1) // permitir alias
                                {
                                    int id = data[10];
                                    if (images[id] == null) img = Image.createImage(getImagePath(id));
                                    else img = images[id];
                                }
                            }
                            catch (Throwable e)
                            {
                                // A failed load is logged and the slot stays null; the loop goes
                                // on with the next image.
                                HG.logError(e, new StringBuffer().append("Gfx.loadImages()\nloading image #").append(i).toString());
                            }

                            if (img != null)
                            {
                                // obtiene el ancho y alto de un sprite usando las columnas y filas
                                data[0] = (short)(img.getWidth() / getSpriteValue(i, 2));
                                data[1] = (short)(img.getHeight() / getSpriteValue(i, 3));
                            }
                            images[i] = img;
                        }//end if

                        if (progress)
                        {
                            HG.setLoadProgress((((66-counter)*i)/images.length)+counter);
                        }
                    } //end if data != null
                    i++;
                }
            }
            catch(Throwable e)
            {
                HG.logError(e, "Gfx.loadImages()");
            }
            finally
            {
                // imageOverride applies to one reload only.
                imageOverride = -1;
            }
        }//reloadImages(boolean)

        public static String getImagePath(int i)
        {
            String path = null;
            // Names are padded to three digits: 7 gives "/007.png", 42 gives "/042", 123 gives
            // "/123". Format 0 adds ".png", 1 adds ".jpg", any other value adds no extension.
            if (i < 10) path = new StringBuffer().append("/00").append(i).toString();
            else if (i < 100) path = new StringBuffer().append("/0").append(i).toString();
            else path = new StringBuffer().append("/").append(i).toString();

            switch (spriteData[i][7] & 0xF) // primeros 4 bits
            {
                case 0: path += ".png"; break; // PNG
                case 1: path += ".jpg"; break; // JPG
            }

            return path;
        }

        /* funcion para verificar que exista sprite */
        public static boolean hasSprite(int id)
        {
            return (spriteData[id] != null) ? true : false;
        }


        //ancho y alto de un frame del sprite
        public static int getSpriteWidth(int id) {
            return spriteData[id][0];
        }

        public static int getSpriteHeight(int id) {
            return spriteData[id][1];
        }

        public static int getSpriteValue(int id, int index) {
            return spriteData[id][index];
        }

        public static int getLowNibble(int v) { return ( ( v >> 0 ) & 0xF ); }

        public static int getHighNibble(int v) { return ( ( v >> 4 ) & 0xF ); }

        /**
         * Bits 8-11 of a packed frame hold the transform: 0x0312 is column 2, row 1, transform 3.
         */
        public static int getBits8(int v) { return ( ( v >> 8 ) & 0xF ); }

        // indice de la textura si el bit 0x4000 esta activo, sino -1
        public static int getTransformIndex(int v) { return ((v & 0x4000) == 0) ? -1 : (v & 0x3FFF); }

        /**
         * Each argument must be 0..15; nothing is masked, so larger values spill into the next
         * field.
         */
        public static int packNibbles(int a, int b) { return ( ( a << 0 ) | ( b << 4 ) ); }

        public static int pack3Nibbles(int a, int b, int c) { return (( a << 0 ) | ( b << 4 ) | ( c << 8 )); }


        /* obtener el ancho guardado en la tabla de transformadas */
        public static int getTransformWidth(int id, int tf)
        {
            int p = getTransformIndex(tf);
            int retVal = 0; //return value
            if (p != -1)
            {
                retVal = transformData[(p * 7) + 0];
            }
            // usar valores por defecto para que el grid se mantenga con el tamanho respectivo
            if (retVal == 0) retVal = getSpriteWidth(id);
            return retVal;
        }


        /* obtener el alto guardado en la tabla de transformadas */
        public static int getTransformHeight(int id, int tf)
        {
          int p = getTransformIndex(tf);
          int retVal = 0; //return value
          if (p != -1)
          {
              retVal = transformData[(p * 7) + 1];
          }
          // usar valores por defecto para que el grid se mantenga con el tamanho respectivo
          if (retVal == 0) retVal = getSpriteHeight(id);
          return retVal;
        }


        /* obtener un valor guardado en la tabla de transformadas */
        public static int getTransformValue(int tf, int index)
        {
            int p = getTransformIndex(tf);
            if (p != -1)
            {
                return transformData[(p * 7) + index];
            }
            else
            {
                return -1;
            }
        }


        /*
         * funcion que permite imprimir una imagen tal cual, sin afectarla
         */
        public static void drawSprite(Graphics g, int x, int y, int id)
        {
            Image data = images[id];
            if(data == null) return;
            short[] values = spriteData[id];

            // Draws the whole image with its stored anchor and offsets, ignoring frames.
            g.drawImage(data, x + values[5], y + values[6], values[4]);
        }


        /*
         * funcion que permite mostrar en pantalla el frame especificado de la
         * imagen con el alineamiento por defecto
         */
        public static void drawSpriteAligned(Graphics g, int x, int y, int id, int tf)
        {
            drawSpriteFrame(g, x, y, id, tf, 0);
        }


        /*
         * funcion que determina el frame especificado de la imagen y lo dibuja en pantalla
         * si posee imagen, grilla o identificador valido, caso contrario ignora
         *
         * g    - grafico
         * x, y - posicion donde se dibujara la imagen
         * id   - indice de la imagen, se utiliza para obtener los datos desde las estructuras
         * tf   - frame (columna, fila y transformada) o indice de textura
         * align  - alineamiento ('0' -> alineamiento por defecto de la imagen)
         */
        public static void drawSpriteFrame(Graphics g, int x, int y, int id, int tf, int align)
        {
            if (id == -1) return;

            Image data = images[id];
            if (data == null || tf == -1) return;
            short[] values = spriteData[id];

            int defaultAlign = values[4];

            // tf is either a texture index into transformData (bit 0x4000 set) or a packed frame:
            // column in bits 0-3, row in bits 4-7, transform in bits 8-11.
            int p = getTransformIndex(tf); // verificar si existe una textura
            int w = screenWidth;
            int h = screenHeight;


            int fc = 0, fr = 0;
            int trans = 0;

            if (align == 0)
            {
                align = defaultAlign;
            }

            // obtiene la transformada: ancho, alto de sprite, columna, fila y flip del frame
            if (p != -1)
            {
                p *= 7; // 7 valores por transformada
                fc     = transformData[p + 2];
                fr     = transformData[p + 3];
                w      = transformData[p + 0];
                h      = transformData[p + 1];
                trans   = transformData[p + 6];
                x +=       transformData[p + 4];
                y +=       transformData[p + 5];

                // se utiliza el alto y ancho del sprite
                if (w == 0)
                {
                    w = values[0];
                    h = values[1];

                    // la columna y fila se convierten a la posicion en la imagen
                    fc *= w;
                    fr *= h;
                }
            }
            else // obtiene la columna, fila y flip del frame sin textura, solo usa indices
            {
                fc = getLowNibble(tf); // FRAME-X
                fr = getHighNibble(tf); // FRAME-Y
                trans = getBits8(tf);
                w = values[0];
                h = values[1];
                fc *= w; // obtiene la respectiva posicion en la imagen
                fr *= h;
            }//end else

            // Alignment uses the Graphics anchor bits; with both align and the default at 0 the
            // frame is placed top-left. It is applied before the sprite's own offsets.
            if (align != 0)
            {
                //horizontal
                if((align & Graphics.HCENTER) != 0) x -= w>>1;
                else if((align & Graphics.RIGHT) != 0) x -= w;

                //vertical
                if((align & Graphics.VCENTER) != 0) y -= h >> 1;
                else if((align & Graphics.BOTTOM) != 0) y -= h;
            }

            x += values[5];
            y += values[6];

            // verificar que quede dentro de la pantalla
            if (x > screenWidth - g.getTranslateX() || y > screenHeight - g.getTranslateY() ||
                (x + w - g.getTranslateX()) < 0 || (y + h - g.getTranslateY()) < 0)
            {
                return;
            }

            // manejo interno de la textura (por eso es transparente al usuario)
            g.drawRegion(data, fc, fr, w, h, trans, x, y, Graphics.TOP | Graphics.LEFT);
        }//end drawSpriteFrame(...)



        /*
         * funcion especial para dibujar celdas de una grilla de tiles, la celda
         * se indica empaquetada en 'cel' (columna, fila y transformada)
         */
        public static final void drawSpriteCell(Graphics g, int x, int y, int img, int cel)
        {
            // cel packs column, row and transform like a plain frame value; texture indices are
            // not handled here.
            drawSpriteGridCell(g, x, y, img, getLowNibble(cel), getHighNibble(cel), getBits8(cel));
        }


        /*
         * funcion que permite dibujar, segun el valor de img la respectiva celda
         * en base a la imagen especificada; tambien permite rotar la textura
         */
        public static final void drawSpriteGridCell(Graphics g, int x, int y, int img, int col, int row, int trans)
        {
            // Draws with no alignment, sprite offsets or culling, unlike drawSpriteFrame.
            if (img == -1) return;
            int sx = 0, sy = 0;


            Image data = images[img];
            short[] values = spriteData[img];
            if (data == null)
            {
                return;
            }

            int w = screenWidth;
            int h = screenHeight;

            w = values[0];
            h = values[1];
            sx = w * col;
            sy = h * row;

            g.drawRegion(data, sx, sy, w, h, trans, x, y, Graphics.TOP | Graphics.LEFT);
        }


        /* avanzar en una secuencia de animacion */
        public static void advanceAnimation(short[] values, int pos)
        {
            int anim = values[pos + 0]; // secuencia de animacion
            if(anim == -1) return;

            short[] sequence = animSequences[anim];
            // Advances one frame per call; timing is left to the caller, and duration is only used
            // by playAnimation to set the end time.
            int next = (short)(values[pos + 1] + 1);
            if(next >= sequence.length) // verifica si ya se ha terminado la secuencia
            {
                int new_anim = sequence[1]; // siguiente secuencia
                // A sequence whose next field names itself loops back to its first frame at index
                // 2.
                if(new_anim == anim)//no se especifica otra secuencia
                {
                    values[pos + 1] = 2;
                    values[pos + 4] = sequence[2]; // se vuelve al primer frame de la secuencia actual
                }
                else
                {
                    playAnimation(values, pos, new_anim);
                }
            }
            else
            {
                values[pos + 4] = sequence[next]; // transformada siguiente
                values[pos + 1] = (short)next;
            }
        }//end advanceAnimation

        /* reproducir una secuencia de animacion desde el primero */
        public static void playAnimation(short[] values, int pos, int anim)
        {
            if (anim != -1)
            {
                // A sequence must hold at least one frame, since index 2 is read unconditionally.
                short[] sequence = animSequences[anim];
                short duration = sequence[0]; // duracion de la secuencia
                values[pos + 4] = sequence[2]; // primer frame de la secuencia
                // Duration -1 marks a static sequence and leaves the end time as it was.
                if (duration != -1) // comprobar que no es una animacion estatica
                {
                    values[pos + 3] = (short)(values[pos + 2] + duration); // tiempo de fin de la secuencia
                }
                values[pos + 1] = 2; // se anade el indice
            }
            // Stored even for -1, which makes advanceAnimation do nothing.
            values[pos + 0] = (short)anim; // se anade la secuencia siguiente
        }


        /*
         * funcion especial de dibujo de texto
         *
         * permite dibujar texto respetando su alineamiento
         * y agregando efectos al texto
         *
         * alineamiento - constantes Graphics.LEFT | Graphics.RIGHT o Graphics.HCENTER, ANCHOR
         * effect - 0: normal  1: border  2: shadow  3: shadow(inv)
         * idFont - -1: defaultfont
         */
        public static void drawText(Graphics g, int dx, int dy, String str, int idFont,int alignment,int effect, int colorBack, int colorBorder)
        {
            if(str == null) return;
            Font font = null;

            if (idFont == -1)
            {
                font = Font.getDefaultFont();
            }
            else
            {
                font = getFont(idFont);
                // Any index other than -1 must exist in fontOffsets; getFont falls back to the
                // default font but this lookup does not.
                dx += fontOffsets[idFont][0];
                dy += fontOffsets[idFont][1];
            }

      //se debe revisar el alineamiento para alinear el mensaje
            if ((alignment & Graphics.HCENTER) != 0) dx -= stringWidth(str, font) >> 1;
            else if ((alignment & Graphics.RIGHT) != 0) dx -= stringWidth(str, font);

            if ((alignment & Graphics.VCENTER) != 0) dy -= getFontHeight(idFont) >> 1;
            else if ((alignment & Graphics.BOTTOM) != 0) dy -= getFontHeight(idFont);

            setFont(g, idFont);

    //se puede aplicar algun efecto!! como borde, outline o shadow
    //el efecto se aplica poniendo mas grueso/grande la cadena solicitada
    //de un color para el borde o relieve
            switch (effect)
            {
              case 1: // borde
                // Moving one pixel right keeps the border's left edge at the requested x; the
                // eight offset copies form a one-pixel outline under the final text.
                dx++;
                g.setColor(colorBorder);

                g.drawString(str, dx - 1, dy - 1, Graphics.LEFT | Graphics.TOP);
                g.drawString(str, dx + 1, dy - 1, Graphics.LEFT | Graphics.TOP);
                g.drawString(str, dx + 1, dy + 1, Graphics.LEFT | Graphics.TOP);
                g.drawString(str, dx - 1, dy + 1, Graphics.LEFT | Graphics.TOP);
                g.drawString(str, dx, dy - 1, Graphics.LEFT | Graphics.TOP);
                g.drawString(str, dx, dy + 1, Graphics.LEFT | Graphics.TOP);
                g.drawString(str, dx - 1, dy, Graphics.LEFT | Graphics.TOP);
                g.drawString(str, dx + 1, dy, Graphics.LEFT | Graphics.TOP);

                g.setColor(colorBack);
                g.drawString(str, dx, dy, Graphics.LEFT | Graphics.TOP);

                break;

              case 2: // relieve
                g.setColor(colorBorder);
                g.drawString(str, dx+1, dy+1, Graphics.LEFT | Graphics.TOP);
                g.setColor(colorBack);
                g.drawString(str, dx, dy, Graphics.LEFT | Graphics.TOP);

                break;

              // Same as the shadow with the two colors swapped.
              case 3: // inverso
                g.setColor(colorBack);
                g.drawString(str, dx+1, dy+1, Graphics.LEFT | Graphics.TOP);
                g.setColor(colorBorder);
                g.drawString(str, dx, dy, Graphics.LEFT | Graphics.TOP);

                break;

             //sin borde
              default:
                g.setColor(colorBack);
                g.drawString(str, dx, dy, Graphics.LEFT | Graphics.TOP);

                break;
          }


        }//drawText(...)


        /* funcion especial de dibujo de un numero usando una fuente en forma de imagen
         *
         * permite dibujar valores numericos respetando su alineamiento,
         * retorna el ancho acumulado de las cifras dibujadas
         *
         * alineamiento - constantes Graphics.LEFT | Graphics.RIGHT o Graphics.HCENTER, ANCHOR
         * id  -  indice de la imagen con las cifras, en el caso que id sea -1 se utilizara la fuente 0
         */
        public static int drawNumber(Graphics g, int dx, int dy, int valor, int alineamiento, int id)
        {
            int nroCifras = 0;
            int indiceFont = 0;

            int anchoXCifra = (id != -1) ? getSpriteWidth(id) : stringWidth("0", getFont(indiceFont));
            int altoXCifra = (id != -1) ? getSpriteHeight(id) : getFontHeight(indiceFont);
            // The returned width starts at 2 and grows by one digit width per glyph: 3 digits of
            // width 8 return 26, or 34 with a minus sign.
            int lastDigit     = 2;
            // Digits are drawn right to left, least significant first, stepping one digit width
            // left each time.
            int dir           = -anchoXCifra;
            boolean signo_neg = false;

            //se debe obtener los digitos y centrar las cifras
            if (valor < 0)
            {
                valor = -valor;
                signo_neg = true;
            }

            if (id == -1) dy += 0;

            // RIGHT places the last digit so it ends at dx.
            if((alineamiento & Graphics.RIGHT) != 0) dx += dir;
            else {
                int val = valor;
                int auxAlin = 0;

                if(id != -1)
                {
                    for (; (val /= 10) > 0;) auxAlin += anchoXCifra;
                }
                else
                {
                    int cifra = val % 10;
                    while ((val /= 10) > 0)
                    {
                        auxAlin += anchoXCifra;
                        cifra = val % 10;
                    }
                }

                // LEFT moves the start to the last digit's slot; HCENTER with 3 digits of width 8
                // adds (16-8)/2 = 4, so the digits span dx-12 to dx+12. The minus sign is not
                // counted and goes one slot left of the first digit.
                if((alineamiento & Graphics.LEFT) != 0) dx += auxAlin;
                else if ((alineamiento & Graphics.HCENTER) != 0) dx += (auxAlin - anchoXCifra) / 2;
            }


            if((alineamiento & Graphics.BOTTOM) != 0) dy -= altoXCifra;
            else if ((alineamiento & Graphics.VCENTER) != 0) dy -= altoXCifra / 2;

            // Font 0 is set on g even when digits come from an image.
            setFont(g, indiceFont);

            do {
                int unidad = valor % 10;
                valor /= 10;
                lastDigit += anchoXCifra;

                if (id != -1)
                {
                    // Digit sprites use frames 0 to 9 for the digit values and frame 10 for the
                    // minus sign.
                    drawSpriteFrame(g, dx, dy, id, unidad, Graphics.TOP | Graphics.LEFT);
                    dx += dir;
                }
                else
                {
                    g.drawChar((char)(48 + unidad), dx, dy, Graphics.TOP | Graphics.LEFT);
                    dx += dir;
                }
            }
            while (valor > 0);

            // si el numero es negativo, poner un signo de menos al comienzo de la cadena
            if (signo_neg)
            {
                if (id != -1)
                {
                    drawSpriteFrame(g, dx, dy, id, 10, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    g.drawChar('-', dx, dy, Graphics.TOP | Graphics.LEFT);
                }
                lastDigit += anchoXCifra;
            }

            return lastDigit;
        }


        // celda de cuadros de texto
        private static final int TB_X_OFS  = 0;
        private static final int TB_Y_OFS  = 1;
        private static final int TB_WIDTH  = 2;
        private static final int TB_HEIGHT = 3;
        private static final int TB_TEXT_WIDTH = 4;
        private static final int TB_TEXT_HEIGHT = 5;
        private static final int TB_POS_X   = 6;
        private static final int TB_OFS_X   = 7;
        private static final int TB_ALIGN   = 8;
        private static final int TB_M_EFF   = 9;
        private static final int TB_CLR_BCK = 10;
        private static final int TB_CLR_BDR = 11;
        private static final int TB_TIME    = 12;

        /* funcion que permite inicializar los valores de un cuadro de texto para luego dibujarlo */
        public static int[] initTextBox(int[] data, String str, int id, int dx, int dy, int w, int h, int alignment, int m_effect, int colorBack, int colorBorder)
        {
            // A passed array is reused and overwritten; it needs at least 13 entries.
            if(data == null) data = new int[13]; // tamanho

            data[TB_X_OFS] = dx;
            data[TB_Y_OFS] = dy;
            data[TB_WIDTH]  = w;
            // A height of 0 or less defaults to the font height plus 2.
            data[TB_HEIGHT] = (h > 0) ? h : getFontHeight(id)+2;
            data[TB_TEXT_WIDTH] = stringWidth(str, getFont(id));
            data[TB_TEXT_HEIGHT] = getFontHeight(id);

            data[TB_POS_X] = (data[TB_TEXT_WIDTH] > w) ? 0 : 0;
            // Text wider than the box scrolls 4 pixels per step and is forced to left alignment;
            // text that fits never scrolls.
            data[TB_OFS_X]   = (data[TB_TEXT_WIDTH] > w) ? 4 : 0;
            data[TB_ALIGN] = (data[TB_TEXT_WIDTH] > w) ? alignment & ~(Graphics.HCENTER | Graphics.RIGHT) : alignment;
            data[TB_M_EFF] = m_effect;
            data[TB_CLR_BCK] = colorBack;
            data[TB_CLR_BDR] = colorBorder;

            data[TB_TIME] = 500;//espera antes del scroll

            //determinar alineamiento correcto
            if(data[TB_TEXT_WIDTH] <= data[TB_WIDTH])
            {
                // For text that fits, posX is a negative offset so drawTextBox's dx - posX anchors
                // the text at the box center or right edge: width 80 centered gives -40, drawing
                // at dx + 40.
                if((data[TB_ALIGN] & Graphics.HCENTER) != 0) data[TB_POS_X] = -(data[TB_WIDTH] / 2);
                if((data[TB_ALIGN] & Graphics.RIGHT) != 0) data[TB_POS_X] = -data[TB_WIDTH];
            }



            return data;
        }

        /* Funcion que se encarga de dibujar un cuadro de texto en pantalla
         * en posicion (dx, dy), si el texto es mas grande que el cuadro, activar el scroll
         */
        public static void drawTextBox(Graphics g, int[] tb_data, String str, int id)
        {
    //desempaquetar datos
            int dx = tb_data[TB_X_OFS];
            int dy = tb_data[TB_Y_OFS];
            int w  = tb_data[TB_WIDTH];
            int h  = tb_data[TB_HEIGHT];
            int clipBottom = 0;
            int posX = tb_data[TB_POS_X];

            int h2 = h;     //alto del recorte
            int dy2 = dy;   //posicion para el recorte

            int clipY = 0;

    //se determina el alineamiento vertical del recorte
            if((tb_data[TB_ALIGN] & Graphics.VCENTER) != 0) dy2 -= h / 2;


    //aplicar restricciones para el clip final
            clipY = g.getClipY();
            clipBottom =      g.getClipHeight() + clipY;
            // The clip is narrowed only vertically against the current clip; horizontally it is
            // set to the box, and it stays set after the call.
            if(clipY > dy2) {h2 -= clipY - dy2; dy2 += clipY - dy2;}
            if(clipBottom < dy2 + h2) {h2 -= (dy2 + h2) - clipBottom;}

            if(h2 > 0)
            {
                //y hacer el recorte correspondiente
                g.setClip(dx, dy2, w, h2);


                drawText(g, dx - posX, dy, str, id, tb_data[TB_ALIGN], tb_data[TB_M_EFF], tb_data[TB_CLR_BCK], tb_data[TB_CLR_BDR]);

                //animar el cuadro de texto
                if(tb_data[TB_TIME] > 0) tb_data[TB_TIME] -= 100;
                else {
                    posX += tb_data[TB_OFS_X];
                    // Once the text has scrolled fully past the left edge it restarts at -width,
                    // entering from the right: text 150 wide in an 80 box runs posX 0, 4, ...,
                    // 152, then -80.
                    if(posX > tb_data[TB_TEXT_WIDTH]) posX = -tb_data[TB_WIDTH];
                }

                tb_data[TB_POS_X] = posX;
            }
        }//end draw


    //fin clase ------------------------------------------------------------
}
