package com.soldetia.desktop.view;

import com.soldetia.desktop.viewmodel.PainelViewModel;

/** Par (rótulo, tipo de período) do seletor segmentado do cabeçalho do Painel. */
record ItemPeriodo(String rotulo, PainelViewModel.PeriodoTipo tipo) {}
