package com.example.smartdigitalsignage.data.scene

/**
 * Ajuste da imagem de fundo. A capa preenche a tela e recorta excessos;
 * ajustar mostra a imagem inteira, deixando barras no eixo sobressalente.
 */
enum class BackgroundImageFit { COVER, CONTAIN }
